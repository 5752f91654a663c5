/*
 * libpdfengine stand-in (GUIDE §4).
 *
 * A JNI library implementing exactly the native methods declared in com.ralralio.pdfengine
 * (PDFDocument, PDFObject, PDFPage, PDFSurfaceView). The product's own PDF engine is not
 * available; this stand-in hands document, object, page, render, text-search, outline and
 * page-label work to MuPDF from Debian (libmupdf-dev). The PDFSurfaceView natives that draw into a
 * display Surface are a plain stand-in: they only keep the page rectangle that the view's matrix
 * calls report (there is no display surface under Robolectric) and draw nothing.
 *
 * Conventions the Java side relies on:
 * - Document and page handles are pointers; 0 means failure.
 * - PDFObject values: Integer (integers and booleans), Float, String (strings and names), Long
 *   handle (even = array, odd = dictionary) or null. Indirect references are resolved.
 * - Every object or page handle holds a reference on its document, so releaseObject and
 *   releasePage (called from finalizers, possibly after unloadPDF) stay safe.
 * - drawPage renders onto the ARGB_8888 bitmap that Java pre-filled white, through
 *   Bitmap.setPixels (no libjnigraphics needed).
 * - searchText reads its third argument as the app's search option bits, matches over MuPDF's
 *   structured text by the rules of the app's EPUB and note searches (harfbuzz's Unicode data for
 *   accents and words) and fills results[0] String[] (the line of each hit), results[1] int[]
 *   (rectangles per hit, one a line), results[2] float[4n] (x0, y0, x1, y1 normalised to the
 *   page, y from the bottom).
 * All MuPDF calls are serialised by one lock around one context.
 *
 * Build: gcc -shared -fPIC -O2 -o libpdfengine.so pdfengine.c -I$JAVA_HOME/include
 *        -I$JAVA_HOME/include/linux $(pkg-config --static --cflags --libs mupdf) -lharfbuzz -lfreetype
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <stdint.h>

#include <mupdf/fitz.h>
#include <mupdf/pdf.h>
#include <harfbuzz/hb.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static fz_context *ctx;

typedef struct
{
	int refs; /* the open document plus one per live object or page handle */
	pdf_document *pdf;
	char **outline; /* per page chapter title, from buildOutlineMap */
	int outline_count;
	char **text; /* per page lower-case text, from initArticleSearch */
	int text_count;
} doc_ref;

typedef struct
{
	pdf_obj *obj;
	doc_ref *doc;
} obj_ref;

typedef struct
{
	fz_page *page;
	doc_ref *doc;
} page_ref;

static jclass integerClass, floatClass, longClass, stringClass;
static jmethodID integerValueOf, floatValueOf, longValueOf;

static void enter(void)
{
	pthread_mutex_lock(&lock);
	if (!ctx)
	{
		ctx = fz_new_context(NULL, NULL, FZ_STORE_DEFAULT);
		fz_register_document_handlers(ctx);
	}
}

static void leave(void)
{
	pthread_mutex_unlock(&lock);
}

static void drop_strings(char **list, int count)
{
	int i;
	if (!list)
		return;
	for (i = 0; i < count; i++)
		free(list[i]);
	free(list);
}

/* called with the lock held */
static void doc_drop(doc_ref *doc)
{
	if (--doc->refs > 0)
		return;
	drop_strings(doc->outline, doc->outline_count);
	drop_strings(doc->text, doc->text_count);
	pdf_drop_document(ctx, doc->pdf);
	free(doc);
}

static doc_ref *to_doc(jlong handle)
{
	return (doc_ref *)(intptr_t)handle;
}

static obj_ref *to_obj(jlong handle)
{
	return (obj_ref *)(intptr_t)(handle & ~(jlong)1);
}

static page_ref *to_page(jlong handle)
{
	return (page_ref *)(intptr_t)handle;
}

/* UTF-8 from MuPDF to a Java string (through UTF-16, so characters outside the BMP survive) */
static jstring new_string(JNIEnv *env, const char *utf8)
{
	size_t len = strlen(utf8), n = 0, i = 0;
	jchar *buf = malloc((len + 1) * sizeof(jchar));
	jstring result;
	while (i < len)
	{
		unsigned int c = (unsigned char)utf8[i], extra = 0;
		if (c >= 0xF0) { c &= 0x07; extra = 3; }
		else if (c >= 0xE0) { c &= 0x0F; extra = 2; }
		else if (c >= 0xC0) { c &= 0x1F; extra = 1; }
		else if (c >= 0x80) c = 0xFFFD;
		i++;
		for (; extra > 0 && i < len; extra--, i++)
			c = (c << 6) | ((unsigned char)utf8[i] & 0x3F);
		if (c >= 0x10000)
		{
			c -= 0x10000;
			buf[n++] = (jchar)(0xD800 + (c >> 10));
			buf[n++] = (jchar)(0xDC00 + (c & 0x3FF));
		}
		else
			buf[n++] = (jchar)c;
	}
	result = (*env)->NewString(env, buf, (jsize)n);
	free(buf);
	return result;
}

/* Wraps a PDF value for PDFObject; called with the lock held. */
static jobject to_java(JNIEnv *env, doc_ref *doc, pdf_obj *ref_or_obj)
{
	/* handles keep the reference itself, so a page reference still finds its page number */
	pdf_obj *obj = pdf_resolve_indirect_chain(ctx, ref_or_obj);
	if (!obj || pdf_is_null(ctx, obj))
		return NULL;
	if (pdf_is_bool(ctx, obj))
		return (*env)->CallStaticObjectMethod(env, integerClass, integerValueOf, (jint)pdf_to_bool(ctx, obj));
	if (pdf_is_int(ctx, obj))
		return (*env)->CallStaticObjectMethod(env, integerClass, integerValueOf, (jint)pdf_to_int(ctx, obj));
	if (pdf_is_real(ctx, obj))
		return (*env)->CallStaticObjectMethod(env, floatClass, floatValueOf, (jfloat)pdf_to_real(ctx, obj));
	if (pdf_is_string(ctx, obj))
		return new_string(env, pdf_to_text_string(ctx, obj));
	if (pdf_is_name(ctx, obj))
		return new_string(env, pdf_to_name(ctx, obj));
	if (pdf_is_array(ctx, obj) || pdf_is_dict(ctx, obj))
	{
		obj_ref *ref = malloc(sizeof(obj_ref));
		jlong handle;
		ref->obj = pdf_keep_obj(ctx, ref_or_obj);
		ref->doc = doc;
		doc->refs++;
		handle = (jlong)(intptr_t)ref;
		if (pdf_is_dict(ctx, obj))
			handle |= 1;
		return (*env)->CallStaticObjectMethod(env, longClass, longValueOf, handle);
	}
	return NULL;
}

/* ---------------------------------------------------------------- PDFObject */

JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFObject_staticInit(JNIEnv *env, jclass cls)
{
	integerClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Integer"));
	floatClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Float"));
	longClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Long"));
	stringClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
	integerValueOf = (*env)->GetStaticMethodID(env, integerClass, "valueOf", "(I)Ljava/lang/Integer;");
	floatValueOf = (*env)->GetStaticMethodID(env, floatClass, "valueOf", "(F)Ljava/lang/Float;");
	longValueOf = (*env)->GetStaticMethodID(env, longClass, "valueOf", "(J)Ljava/lang/Long;");
}

/* PDFDocument and PDFPage may return objects before PDFObject's class is initialised */
static void ensure_classes(JNIEnv *env)
{
	if (!integerClass)
		Java_com_ralralio_pdfengine_PDFObject_staticInit(env, NULL);
}

JNIEXPORT jint JNICALL Java_com_ralralio_pdfengine_PDFObject_getArrayCount(JNIEnv *env, jclass cls, jlong handle)
{
	jint count;
	enter();
	count = pdf_array_len(ctx, to_obj(handle)->obj);
	leave();
	return count;
}

JNIEXPORT jobject JNICALL Java_com_ralralio_pdfengine_PDFObject_getArrayItem(JNIEnv *env, jclass cls, jlong handle, jint index)
{
	obj_ref *ref = to_obj(handle);
	jobject result = NULL;
	enter();
	fz_try(ctx)
		result = to_java(env, ref->doc, pdf_array_get(ctx, ref->obj, index));
	fz_catch(ctx)
		result = NULL;
	leave();
	return result;
}

JNIEXPORT jobject JNICALL Java_com_ralralio_pdfengine_PDFObject_getDictItem(JNIEnv *env, jclass cls, jlong handle, jstring key)
{
	obj_ref *ref = to_obj(handle);
	const char *name = (*env)->GetStringUTFChars(env, key, NULL);
	jobject result = NULL;
	enter();
	fz_try(ctx)
		result = to_java(env, ref->doc, pdf_dict_gets(ctx, ref->obj, name));
	fz_catch(ctx)
		result = NULL;
	leave();
	(*env)->ReleaseStringUTFChars(env, key, name);
	return result;
}

JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFObject_releaseObject(JNIEnv *env, jclass cls, jlong handle)
{
	obj_ref *ref = to_obj(handle);
	enter();
	pdf_drop_obj(ctx, ref->obj);
	doc_drop(ref->doc);
	free(ref);
	leave();
}

/* ---------------------------------------------------------------- PDFDocument */

JNIEXPORT jlong JNICALL Java_com_ralralio_pdfengine_PDFDocument_loadPDF(JNIEnv *env, jclass cls, jstring path, jobject assets)
{
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	doc_ref *doc = NULL;
	pdf_document *pdf = NULL;
	ensure_classes(env);
	enter();
	fz_try(ctx)
	{
		pdf = pdf_open_document(ctx, file);
		/* counting the pages checks the page tree, so a broken file fails here */
		pdf_count_pages(ctx, pdf);
	}
	fz_catch(ctx)
	{
		pdf_drop_document(ctx, pdf);
		pdf = NULL;
	}
	if (pdf)
	{
		doc = calloc(1, sizeof(doc_ref));
		doc->refs = 1;
		doc->pdf = pdf;
	}
	leave();
	(*env)->ReleaseStringUTFChars(env, path, file);
	return (jlong)(intptr_t)doc;
}

JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFDocument_unloadPDF(JNIEnv *env, jclass cls, jlong handle)
{
	enter();
	doc_drop(to_doc(handle));
	leave();
}

JNIEXPORT jboolean JNICALL Java_com_ralralio_pdfengine_PDFDocument_isLocked(JNIEnv *env, jclass cls, jlong handle)
{
	jboolean locked;
	enter();
	locked = pdf_needs_password(ctx, to_doc(handle)->pdf) ? JNI_TRUE : JNI_FALSE;
	leave();
	return locked;
}

JNIEXPORT jboolean JNICALL Java_com_ralralio_pdfengine_PDFDocument_unlock(JNIEnv *env, jclass cls, jlong handle, jstring password)
{
	const char *pw = (*env)->GetStringUTFChars(env, password, NULL);
	jboolean ok;
	enter();
	ok = pdf_authenticate_password(ctx, to_doc(handle)->pdf, pw) ? JNI_TRUE : JNI_FALSE;
	leave();
	(*env)->ReleaseStringUTFChars(env, password, pw);
	return ok;
}

JNIEXPORT jint JNICALL Java_com_ralralio_pdfengine_PDFDocument_pageCount(JNIEnv *env, jclass cls, jlong handle)
{
	jint count = 0;
	enter();
	fz_try(ctx)
		count = pdf_count_pages(ctx, to_doc(handle)->pdf);
	fz_catch(ctx)
		count = 0;
	leave();
	return count;
}

static jobject trailer_entry(JNIEnv *env, jlong handle, pdf_obj *key)
{
	doc_ref *doc = to_doc(handle);
	jobject result = NULL;
	ensure_classes(env);
	enter();
	fz_try(ctx)
		result = to_java(env, doc, pdf_dict_get(ctx, pdf_trailer(ctx, doc->pdf), key));
	fz_catch(ctx)
		result = NULL;
	leave();
	return result;
}

JNIEXPORT jobject JNICALL Java_com_ralralio_pdfengine_PDFDocument_getCatalog(JNIEnv *env, jclass cls, jlong handle)
{
	return trailer_entry(env, handle, PDF_NAME(Root));
}

JNIEXPORT jobject JNICALL Java_com_ralralio_pdfengine_PDFDocument_getInfo(JNIEnv *env, jclass cls, jlong handle)
{
	return trailer_entry(env, handle, PDF_NAME(Info));
}

JNIEXPORT jlong JNICALL Java_com_ralralio_pdfengine_PDFDocument_getPDFPage(JNIEnv *env, jclass cls, jlong handle, jint index)
{
	doc_ref *doc = to_doc(handle);
	page_ref *ref = NULL;
	fz_page *page = NULL;
	enter();
	fz_try(ctx)
	{
		if (index >= 0 && index < pdf_count_pages(ctx, doc->pdf))
			page = fz_load_page(ctx, (fz_document *)doc->pdf, index);
	}
	fz_catch(ctx)
		page = NULL;
	if (page)
	{
		ref = malloc(sizeof(page_ref));
		ref->page = page;
		ref->doc = doc;
		doc->refs++;
	}
	leave();
	return (jlong)(intptr_t)ref;
}

JNIEXPORT jint JNICALL Java_com_ralralio_pdfengine_PDFDocument_getPageIndex(JNIEnv *env, jclass cls, jlong handle, jlong pageObject)
{
	jint index = -1;
	enter();
	fz_try(ctx)
		index = pdf_lookup_page_number(ctx, to_doc(handle)->pdf, to_obj(pageObject)->obj);
	fz_catch(ctx)
		index = -1;
	leave();
	return index;
}

static void mark_outline(fz_outline *node, char **marks, int count)
{
	for (; node; node = node->next)
	{
		int page = node->page.page;
		if (node->title && page >= 0 && page < count)
		{
			free(marks[page]);
			marks[page] = strdup(node->title);
		}
		mark_outline(node->down, marks, count);
	}
}

/* Each page gets the title of the last outline entry at or before it, in document order. */
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFDocument_buildOutlineMap(JNIEnv *env, jclass cls, jlong handle)
{
	doc_ref *doc = to_doc(handle);
	fz_outline *outline = NULL;
	enter();
	fz_try(ctx)
	{
		int count = pdf_count_pages(ctx, doc->pdf), i;
		char **marks = calloc(count > 0 ? count : 1, sizeof(char *));
		const char *current = "";
		outline = fz_load_outline(ctx, (fz_document *)doc->pdf);
		mark_outline(outline, marks, count);
		drop_strings(doc->outline, doc->outline_count);
		doc->outline = calloc(count > 0 ? count : 1, sizeof(char *));
		doc->outline_count = count;
		for (i = 0; i < count; i++)
		{
			if (marks[i])
				current = marks[i];
			doc->outline[i] = strdup(current);
		}
		drop_strings(marks, count);
	}
	fz_always(ctx)
		fz_drop_outline(ctx, outline);
	fz_catch(ctx)
		;
	leave();
}

JNIEXPORT jstring JNICALL Java_com_ralralio_pdfengine_PDFDocument_getPageOutline(JNIEnv *env, jclass cls, jlong handle, jint index)
{
	doc_ref *doc = to_doc(handle);
	jstring result;
	enter();
	result = new_string(env, doc->outline && index >= 0 && index < doc->outline_count ? doc->outline[index] : "");
	leave();
	return result;
}

static char *page_text(fz_page *page)
{
	fz_stext_page *text = NULL;
	fz_buffer *buf = NULL;
	char *result = NULL;
	fz_var(text);
	fz_var(buf);
	fz_try(ctx)
	{
		size_t i;
		text = fz_new_stext_page_from_page(ctx, page, NULL);
		buf = fz_new_buffer_from_stext_page(ctx, text);
		result = strdup(fz_string_from_buffer(ctx, buf));
		for (i = 0; result[i]; i++)
			result[i] = (char)tolower((unsigned char)result[i]);
	}
	fz_always(ctx)
	{
		fz_drop_buffer(ctx, buf);
		fz_drop_stext_page(ctx, text);
	}
	fz_catch(ctx)
		result = NULL;
	return result;
}

/* Extracts the text of every page for searchArticle. */
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFDocument_initArticleSearch(JNIEnv *env, jclass cls, jlong handle)
{
	doc_ref *doc = to_doc(handle);
	enter();
	fz_try(ctx)
	{
		int count = pdf_count_pages(ctx, doc->pdf), i;
		drop_strings(doc->text, doc->text_count);
		doc->text = calloc(count > 0 ? count : 1, sizeof(char *));
		doc->text_count = count;
		for (i = 0; i < count; i++)
		{
			fz_page *page = NULL;
			fz_try(ctx)
			{
				page = fz_load_page(ctx, (fz_document *)doc->pdf, i);
				doc->text[i] = page_text(page);
			}
			fz_always(ctx)
				fz_drop_page(ctx, page);
			fz_catch(ctx)
				doc->text[i] = NULL;
		}
	}
	fz_catch(ctx)
		;
	leave();
}

/* Pages (in the file) whose text holds the query, ignoring ASCII case. */
JNIEXPORT jintArray JNICALL Java_com_ralralio_pdfengine_PDFDocument_searchArticle(JNIEnv *env, jclass cls, jlong handle, jstring query)
{
	doc_ref *doc = to_doc(handle);
	const char *q = (*env)->GetStringUTFChars(env, query, NULL);
	char *needle = strdup(q);
	jint *pages;
	int found = 0, i;
	jintArray result;
	(*env)->ReleaseStringUTFChars(env, query, q);
	for (i = 0; needle[i]; i++)
		needle[i] = (char)tolower((unsigned char)needle[i]);
	if (!doc->text)
		Java_com_ralralio_pdfengine_PDFDocument_initArticleSearch(env, cls, handle);
	enter();
	pages = malloc((doc->text_count > 0 ? doc->text_count : 1) * sizeof(jint));
	for (i = 0; i < doc->text_count; i++)
		if (needle[0] && doc->text[i] && strstr(doc->text[i], needle))
			pages[found++] = i;
	leave();
	result = (*env)->NewIntArray(env, found);
	(*env)->SetIntArrayRegion(env, result, 0, found, pages);
	free(pages);
	free(needle);
	return result;
}

/* ---------------------------------------------------------------- PDFPage */

JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFPage_releasePage(JNIEnv *env, jclass cls, jlong handle)
{
	page_ref *ref = to_page(handle);
	enter();
	fz_drop_page(ctx, ref->page);
	doc_drop(ref->doc);
	free(ref);
	leave();
}

JNIEXPORT jobject JNICALL Java_com_ralralio_pdfengine_PDFPage_getPageDict(JNIEnv *env, jclass cls, jlong handle)
{
	page_ref *ref = to_page(handle);
	jobject result;
	ensure_classes(env);
	enter();
	result = to_java(env, ref->doc, pdf_page_from_fz_page(ctx, ref->page)->obj);
	leave();
	return result;
}

/* The crop box (inherited, default the media box) in PDF user space: x0, y0, x1, y1. */
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFPage_getPageCropBox(JNIEnv *env, jclass cls, jlong handle, jfloatArray box)
{
	page_ref *ref = to_page(handle);
	jfloat values[4] = { 0, 0, 0, 0 };
	enter();
	fz_try(ctx)
	{
		pdf_obj *pageobj = pdf_page_from_fz_page(ctx, ref->page)->obj;
		fz_rect media = pdf_to_rect(ctx, pdf_dict_get_inheritable(ctx, pageobj, PDF_NAME(MediaBox)));
		pdf_obj *cropobj = pdf_dict_get_inheritable(ctx, pageobj, PDF_NAME(CropBox));
		fz_rect crop = cropobj ? fz_intersect_rect(pdf_to_rect(ctx, cropobj), media) : media;
		if (fz_is_empty_rect(crop))
			crop = fz_bound_page(ctx, ref->page);
		values[0] = crop.x0;
		values[1] = crop.y0;
		values[2] = crop.x1;
		values[3] = crop.y1;
	}
	fz_catch(ctx)
		;
	leave();
	(*env)->SetFloatArrayRegion(env, box, 0, 4, values);
}

/* Renders the whole page scaled to the bitmap, over the white the Java side filled in. */
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFPage_drawPage(JNIEnv *env, jclass cls, jlong handle, jint mode, jobject assets, jobject bitmap)
{
	page_ref *ref = to_page(handle);
	jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
	jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
	jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
	jint *pixels;
	fz_pixmap *pix = NULL;
	fz_device *dev = NULL;
	int ok = 0;
	jintArray array;
	if (w <= 0 || h <= 0)
		return;
	pixels = malloc((size_t)w * h * sizeof(jint));
	enter();
	fz_var(pix);
	fz_var(dev);
	fz_try(ctx)
	{
		fz_rect bounds = fz_bound_page(ctx, ref->page);
		fz_matrix ctm = fz_concat(fz_translate(-bounds.x0, -bounds.y0),
			fz_scale(w / (bounds.x1 - bounds.x0), h / (bounds.y1 - bounds.y0)));
		int x, y;
		pix = fz_new_pixmap(ctx, fz_device_rgb(ctx), w, h, NULL, 0);
		fz_clear_pixmap_with_value(ctx, pix, 0xff);
		dev = fz_new_draw_device(ctx, ctm, pix);
		fz_run_page(ctx, ref->page, dev, fz_identity, NULL);
		fz_close_device(ctx, dev);
		for (y = 0; y < h; y++)
		{
			const unsigned char *row = pix->samples + (size_t)y * pix->stride;
			for (x = 0; x < w; x++, row += 3)
				pixels[(size_t)y * w + x] = (jint)(0xFF000000u | (row[0] << 16) | (row[1] << 8) | row[2]);
		}
		ok = 1;
	}
	fz_always(ctx)
	{
		fz_drop_device(ctx, dev);
		fz_drop_pixmap(ctx, pix);
	}
	fz_catch(ctx)
		ok = 0;
	leave();
	if (ok)
	{
		array = (*env)->NewIntArray(env, w * h);
		(*env)->SetIntArrayRegion(env, array, 0, w * h, pixels);
		(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V"),
			array, 0, w, 0, 0, w, h);
		(*env)->DeleteLocalRef(env, array);
	}
	free(pixels);
}

/* One character of the page text as the search compares it; line is NULL for the space put between lines. */
typedef struct
{
	int c;
	fz_rect rect;
	fz_stext_line *line;
} text_char;

/* Letters that StringUtils.stripAccents maps although they do not decompose, and what it maps them to. */
static const int strokes[] = { 0x110, 'D', 0x111, 'd', 0x141, 'L', 0x142, 'l', 0x166, 'T', 0x167, 't', 0x197, 'I', 0x244, 'U',
	0x268, 'i', 0x289, 'u', 0x1D7B, 'I', 0x1D7E, 'U', 0x1DA4, 'i', 0x1DA7, 'I', 0x1DB6, 'u' };

/*
 * A character as the app's EPUB and note searches compare it under the option bits of flags
 * (SearchResultAdapter: 1 match case, 2 whole word, 4 match accents): without bit 4 the accents go
 * as TextUtility.normalize drops them (decomposed, marks U+0300-U+036F removed; -1 for such a
 * mark), without bit 1 the case is folded.
 */
static int fold(int c, int flags)
{
	hb_codepoint_t a, b;
	size_t i;
	if (!(flags & 4))
	{
		if (c >= 0x300 && c < 0x370)
			return -1;
		while (hb_unicode_decompose(hb_unicode_funcs_get_default(), c, &a, &b) && (b == 0 || (b >= 0x300 && b < 0x370)))
			c = a;
		for (i = 0; i < nelem(strokes); i += 2)
			if (c == strokes[i])
				c = strokes[i + 1];
	}
	return flags & 1 ? c : fz_tolower(c);
}

/* Letters and digits make words, as TextUtility.isWordBreak tells. */
static int is_word_char(int c)
{
	hb_unicode_general_category_t gc = hb_unicode_general_category(hb_unicode_funcs_get_default(), c);
	return gc == HB_UNICODE_GENERAL_CATEGORY_DECIMAL_NUMBER
		|| (gc >= HB_UNICODE_GENERAL_CATEGORY_LOWERCASE_LETTER && gc <= HB_UNICODE_GENERAL_CATEGORY_UPPERCASE_LETTER);
}

static void add_char(text_char **text, int *n, int *cap, int c, fz_rect rect, fz_stext_line *line)
{
	if (*n == *cap)
		*text = realloc(*text, (*cap *= 2) * sizeof(text_char));
	(*text)[*n].c = c;
	(*text)[*n].rect = rect;
	(*text)[(*n)++].line = line;
}

/* Finds the query by the search options in flags (see fold); returns the number of hits. */
JNIEXPORT jint JNICALL Java_com_ralralio_pdfengine_PDFPage_searchText(JNIEnv *env, jclass cls, jlong handle, jstring query, jint flags, jobjectArray results)
{
	page_ref *ref = to_page(handle);
	const char *utf8 = (*env)->GetStringUTFChars(env, query, NULL), *s;
	int *needle = malloc((strlen(utf8) + 1) * sizeof(int));
	int m = 0, n = 0, cap = 256, nhits = 0, nrects = 0, i, k, c;
	text_char *text = malloc(cap * sizeof(text_char));
	char **lines = NULL;
	int *counts = NULL;
	fz_rect *rects = NULL;
	fz_stext_page *page = NULL;
	fz_rect bounds = fz_empty_rect;
	jobjectArray texts;
	jintArray countArray;
	jfloatArray coordArray;
	jfloat *coords;
	for (s = utf8; *s; )
	{
		s += fz_chartorune(&c, s);
		if ((c = fold(c, flags)) >= 0)
			needle[m++] = c;
	}
	(*env)->ReleaseStringUTFChars(env, query, utf8);
	enter();
	fz_var(page);
	fz_try(ctx)
	{
		fz_stext_block *block;
		fz_stext_line *line;
		fz_stext_char *ch;
		bounds = fz_bound_page(ctx, ref->page);
		page = fz_new_stext_page_from_page(ctx, ref->page, NULL);
		for (block = page->first_block; block; block = block->next)
			for (line = block->type == FZ_STEXT_BLOCK_TEXT ? block->u.t.first_line : NULL; line; line = line->next)
			{
				for (ch = line->first_char; ch; ch = ch->next)
					if ((c = fold(ch->c, flags)) >= 0)
						add_char(&text, &n, &cap, c, fz_rect_from_quad(ch->quad), line);
				add_char(&text, &n, &cap, ' ', fz_empty_rect, NULL);
			}
		lines = calloc(n + 1, sizeof(char *));
		counts = calloc(n + 1, sizeof(int));
		rects = malloc((n + 1) * sizeof(fz_rect));
		/* as the app's searches go on after match + query length, whether or not a match was a whole word */
		for (i = 0; m > 0 && i + m <= n; i++)
		{
			for (k = 0; k < m && text[i + k].c == needle[k]; k++)
				;
			if (k < m)
				continue;
			if (!(flags & 2) || ((i == 0 || !is_word_char(text[i - 1].c)) && (i + m == n || !is_word_char(text[i + m].c))))
			{
				/* one rectangle for each line the hit covers; the hit's text is the page row of its first one */
				for (k = i; k < i + m; k++)
				{
					if (!text[k].line)
						continue;
					if (k == i || text[k].line != text[k - 1].line)
					{
						rects[nrects++] = text[k].rect;
						counts[nhits]++;
					}
					else
						rects[nrects - 1] = fz_union_rect(rects[nrects - 1], text[k].rect);
				}
				if (counts[nhits] > 0)
				{
					fz_rect row = rects[nrects - counts[nhits]];
					row.x0 = bounds.x0;
					row.x1 = bounds.x1;
					lines[nhits++] = fz_copy_rectangle(ctx, page, row, 0);
				}
			}
			i += m - 1;
		}
	}
	fz_always(ctx)
		fz_drop_stext_page(ctx, page);
	fz_catch(ctx)
		nhits = nrects = 0;
	leave();

	texts = (*env)->NewObjectArray(env, nhits, (*env)->FindClass(env, "java/lang/String"), NULL);
	countArray = (*env)->NewIntArray(env, nhits);
	coordArray = (*env)->NewFloatArray(env, 4 * nrects);
	coords = malloc((4 * nrects + 1) * sizeof(jfloat));
	for (i = 0; i < nrects; i++)
	{
		float w = bounds.x1 - bounds.x0, h = bounds.y1 - bounds.y0;
		coords[4 * i] = (rects[i].x0 - bounds.x0) / w;
		coords[4 * i + 1] = 1.0f - (rects[i].y1 - bounds.y0) / h;
		coords[4 * i + 2] = (rects[i].x1 - bounds.x0) / w;
		coords[4 * i + 3] = 1.0f - (rects[i].y0 - bounds.y0) / h;
	}
	(*env)->SetFloatArrayRegion(env, coordArray, 0, 4 * nrects, coords);
	(*env)->SetIntArrayRegion(env, countArray, 0, nhits, (jint *)counts);
	for (i = 0; i < nhits; i++)
	{
		jstring line = new_string(env, lines[i] ? lines[i] : "");
		(*env)->SetObjectArrayElement(env, texts, i, line);
		(*env)->DeleteLocalRef(env, line);
	}
	enter();
	for (i = 0; i < nhits; i++)
		fz_free(ctx, lines[i]);
	leave();
	free(coords);
	free(lines);
	free(counts);
	free(rects);
	free(text);
	free(needle);
	(*env)->SetObjectArrayElement(env, results, 0, texts);
	(*env)->SetObjectArrayElement(env, results, 1, countArray);
	(*env)->SetObjectArrayElement(env, results, 2, coordArray);
	return nhits;
}

/* ---------------------------------------------------------------- PDFSurfaceView (plain) */

/*
 * No display surface exists here: a context only keeps the surface size, the fitted page
 * rectangle and the current one, so the matrix calls answer with a consistent page rectangle
 * in out[0..3] (left, top, right, bottom). Drawing calls do nothing.
 */
typedef struct
{
	float aspect; /* width / height of the page or spread */
	float width, height; /* surface size */
	float fit[4]; /* page rectangle at zoom 1 */
	float rect[4]; /* current page rectangle */
} view_ctx;

static float page_aspect(jlong handle, float *h)
{
	fz_rect b = fz_bound_page(ctx, to_page(handle)->page);
	*h = b.y1 - b.y0;
	return b.x1 - b.x0;
}

static void write_rect(const float *rect, jfloatArray out, JNIEnv *env)
{
	jfloat values[9] = { rect[0], rect[1], rect[2], rect[3], 0, 0, 0, 0, 0 };
	(*env)->SetFloatArrayRegion(env, out, 0, (*env)->GetArrayLength(env, out) < 9 ? 4 : 9, values);
}

static void fit_rect(view_ctx *v)
{
	float w = v->width, h = v->width / v->aspect;
	if (h > v->height)
	{
		h = v->height;
		w = h * v->aspect;
	}
	v->fit[0] = (v->width - w) / 2;
	v->fit[1] = (v->height - h) / 2;
	v->fit[2] = v->fit[0] + w;
	v->fit[3] = v->fit[1] + h;
	memcpy(v->rect, v->fit, sizeof(v->fit));
}

JNIEXPORT jlong JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_createContext(JNIEnv *env, jclass cls, jlong doc, jint mode, jlong page1, jlong page2, jfloat scale)
{
	view_ctx *v = calloc(1, sizeof(view_ctx));
	float w1 = 0, h1 = 0, w2 = 0, h2 = 0;
	enter();
	fz_try(ctx)
	{
		if (page1)
			w1 = page_aspect(page1, &h1);
		if (page2)
			w2 = page_aspect(page2, &h2);
	}
	fz_catch(ctx)
		;
	leave();
	/* a spread is two pages wide; mode 2 shows one page in a two-page view */
	if (mode == 1)
		v->aspect = (w1 > w2 ? w1 : w2) * 2 / (h1 > h2 ? h1 : h2);
	else
		v->aspect = (mode == 2 ? 2 : 1) * w1 / h1;
	if (!(v->aspect > 0))
		v->aspect = 1;
	return (jlong)(intptr_t)v;
}

JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_destroyContext(JNIEnv *env, jclass cls, jlong handle)
{
	free((view_ctx *)(intptr_t)handle);
}

JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_onSurfaceChanged(JNIEnv *env, jclass cls, jlong handle, jint width, jint height, jfloatArray out)
{
	view_ctx *v = (view_ctx *)(intptr_t)handle;
	if (!v)
		return;
	v->width = width;
	v->height = height;
	fit_rect(v);
	write_rect(v->rect, out, env);
}

JNIEXPORT jboolean JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_adjustViewMatrix(JNIEnv *env, jclass cls, jlong handle, jfloatArray out)
{
	view_ctx *v = (view_ctx *)(intptr_t)handle;
	if (!v)
		return JNI_FALSE;
	/* never smaller than the fitted page */
	if (v->rect[2] - v->rect[0] < v->fit[2] - v->fit[0])
		memcpy(v->rect, v->fit, sizeof(v->fit));
	write_rect(v->rect, out, env);
	return JNI_TRUE;
}

JNIEXPORT jfloat JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_getZoomLevel(JNIEnv *env, jclass cls, jlong handle)
{
	view_ctx *v = (view_ctx *)(intptr_t)handle;
	if (!v || v->fit[2] <= v->fit[0])
		return 1.0f;
	return (v->rect[2] - v->rect[0]) / (v->fit[2] - v->fit[0]);
}

JNIEXPORT jboolean JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_handleScale(JNIEnv *env, jclass cls, jlong handle, jfloat focusX, jfloat focusY, jfloat factor, jfloat spanX, jfloat spanY, jfloatArray out)
{
	view_ctx *v = (view_ctx *)(intptr_t)handle;
	int i;
	if (!v)
		return JNI_FALSE;
	for (i = 0; i < 4; i += 2)
	{
		v->rect[i] = focusX + (v->rect[i] - focusX) * factor;
		v->rect[i + 1] = focusY + (v->rect[i + 1] - focusY) * factor;
	}
	write_rect(v->rect, out, env);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_handleScroll(JNIEnv *env, jclass cls, jlong handle, jfloat dx, jfloat dy, jfloatArray out)
{
	view_ctx *v = (view_ctx *)(intptr_t)handle;
	if (!v)
		return JNI_FALSE;
	v->rect[0] -= dx;
	v->rect[2] -= dx;
	v->rect[1] -= dy;
	v->rect[3] -= dy;
	write_rect(v->rect, out, env);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_setViewMatrix(JNIEnv *env, jclass cls, jlong handle, jfloatArray matrix, jfloatArray out)
{
	view_ctx *v = (view_ctx *)(intptr_t)handle;
	if (!v)
		return JNI_FALSE;
	(*env)->GetFloatArrayRegion(env, matrix, 0, 4, v->rect);
	write_rect(v->rect, out, env);
	return JNI_TRUE;
}

/* Double tap toggles between the fitted page and twice its size around the tap. */
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_getDoubleTapMatrix(JNIEnv *env, jclass cls, jlong handle, jfloat x, jfloat y, jfloatArray start, jfloatArray end)
{
	view_ctx *v = (view_ctx *)(intptr_t)handle;
	float target[4];
	int i;
	if (!v)
		return;
	write_rect(v->rect, start, env);
	if (v->rect[2] - v->rect[0] > (v->fit[2] - v->fit[0]) * 1.01f)
		memcpy(target, v->fit, sizeof(target));
	else
		for (i = 0; i < 4; i += 2)
		{
			target[i] = x + (v->fit[i] - x) * 2;
			target[i + 1] = y + (v->fit[i + 1] - y) * 2;
		}
	write_rect(target, end, env);
}

JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_onSurfaceCreated(JNIEnv *env, jclass cls, jlong handle, jobject surface) {}
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_onSurfaceDestroyed(JNIEnv *env, jclass cls, jlong handle) {}
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_refreshPageBitmaps(JNIEnv *env, jclass cls, jlong handle) {}
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_setActiveHighlight(JNIEnv *env, jclass cls, jlong handle, jint index) {}
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_setActiveHotspot(JNIEnv *env, jclass cls, jlong handle, jint index) {}
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_setBookmarkBitmaps(JNIEnv *env, jclass cls, jlong handle, jobject left, jobject right) {}
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_setBookmarkState(JNIEnv *env, jclass cls, jlong handle, jboolean left, jboolean right) {}
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_setGraphicAnnots(JNIEnv *env, jclass cls, jlong handle, jbyteArray first, jbyteArray second) {}
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_setHighlights(JNIEnv *env, jclass cls, jlong handle, jfloatArray rects) {}
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_setHotspots(JNIEnv *env, jclass cls, jlong handle, jint firstCount, jint secondCount, jfloatArray rects) {}
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_setStyle(JNIEnv *env, jclass cls, jlong handle, jint bookmarkColor, jint backgroundColor, jint highlightColor, jint hotspotColor) {}
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_setPreviewImagePaths(JNIEnv *env, jclass cls, jlong handle, jstring pathA, jstring pathB) {}
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_setVisiblePage(JNIEnv *env, jclass cls, jlong handle, jboolean visible) {}
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_setHotspotDisplay(JNIEnv *env, jclass cls, jlong handle, jint mode) {}
JNIEXPORT void JNICALL Java_com_ralralio_pdfengine_PDFSurfaceView_setHotspotOverlay(JNIEnv *env, jclass cls, jlong handle, jint index, jobject overlay, jint x, jint y) {}
