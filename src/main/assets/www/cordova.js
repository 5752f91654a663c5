// Injected by HtmlDocument next to ralralio_helper.js. HTML books made for Cordova wait for the
// "deviceready" event before they start; the page is ready once its DOM is, so it is fired then.
(function() {
  window.cordova = window.cordova || { platformId: 'android', version: 'ralralio' };
  var fire = function() {
    var event = document.createEvent('Events');
    event.initEvent('deviceready', false, false);
    document.dispatchEvent(event);
  };
  if (document.readyState == 'loading') {
    document.addEventListener('DOMContentLoaded', fire, false);
  } else {
    setTimeout(fire, 0);
  }
})();
