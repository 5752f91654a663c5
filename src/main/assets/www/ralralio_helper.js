// Injected by HtmlDocument into every page of an HTML book. It links the page to the player view
// that shows it: single taps go to the bridge "ralralio" (singletap, in view pixels) and the
// page's localStorage is kept per book through the bridge "ralralioStorage".
(function() {
  if (window.ralralioStorage) {
    var storage = {
      getItem: function(key) { return ralralioStorage.getItem(String(key)); },
      setItem: function(key, value) { ralralioStorage.setItem(String(key), String(value)); },
      removeItem: function(key) { ralralioStorage.removeItem(String(key)); },
      clear: function() { ralralioStorage.clear(); }
    };
    try {
      Object.defineProperty(window, 'localStorage', { value: storage, configurable: true });
    } catch (e) {
    }
  }

  // A tap on a control or link stays with the page; a tap the page has handled is not passed on.
  window.addEventListener('click', function(e) {
    if (!window.ralralio || e.defaultPrevented) return;
    for (var n = e.target; n && n.nodeName; n = n.parentNode) {
      if (/^(a|button|input|select|textarea|label|video|audio)$/i.test(n.nodeName)) return;
    }
    var ratio = window.devicePixelRatio || 1;
    ralralio.singletap(Math.round(e.clientX * ratio), Math.round(e.clientY * ratio));
  }, false);
})();
