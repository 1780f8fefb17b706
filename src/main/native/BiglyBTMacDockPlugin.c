/* The JNI library: draws the rates over the overlay with cairo and hands the PNG to the Dock. */
#include <jni.h>
#include <cairo.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

int setDockIcon(const unsigned char *png, size_t length);

typedef struct { unsigned char *data; size_t length, used; } Buffer;

static cairo_surface_t *overlay;

static cairo_status_t readBuffer(void *closure, unsigned char *data, unsigned int length)
{
    Buffer *b = closure;
    if (b->length - b->used < length)
        return CAIRO_STATUS_READ_ERROR;
    memcpy(data, b->data + b->used, length);
    b->used += length;
    return CAIRO_STATUS_SUCCESS;
}

static cairo_status_t writeBuffer(void *closure, const unsigned char *data, unsigned int length)
{
    Buffer *b = closure;
    unsigned char *grown = realloc(b->data, b->used + length);
    if (grown == NULL)
        return CAIRO_STATUS_WRITE_ERROR;
    memcpy(grown + b->used, data, length);
    b->data = grown;
    b->used += length;
    return CAIRO_STATUS_SUCCESS;
}

static void drawRate(cairo_t *cr, const char *arrow, double rate, double x, double y)
{
    static const char *units[] = { "B/s", "KB/s", "MB/s", "GB/s" };
    char text[32];
    int unit = 0;
    for (; rate >= 1024 && unit < 3; unit++)
        rate /= 1024;
    snprintf(text, sizeof text, unit ? "%s %.1f %s" : "%s %.0f %s", arrow, rate, units[unit]);
    cairo_move_to(cr, x, y);
    cairo_show_text(cr, text);
}

JNIEXPORT jint JNICALL Java_net_quarorex_BiglyBTMacDockPlugin_BiglyBTMacDockPlugin_initializeDockIcon(
    JNIEnv *env, jobject self, jbyteArray image, jlong size)
{
    Buffer b = { (unsigned char *)(*env)->GetByteArrayElements(env, image, NULL), (size_t)size, 0 };
    cairo_surface_t *decoded = cairo_image_surface_create_from_png_stream(readBuffer, &b);
    (*env)->ReleaseByteArrayElements(env, image, (jbyte *)b.data, JNI_ABORT);
    if (cairo_surface_status(decoded) != CAIRO_STATUS_SUCCESS) {
        cairo_surface_destroy(decoded);
        return 0;
    }
    cairo_surface_destroy(overlay);
    overlay = decoded;
    return 1;
}

JNIEXPORT jint JNICALL Java_net_quarorex_BiglyBTMacDockPlugin_BiglyBTMacDockPlugin_updateDockIcon(
    JNIEnv *env, jobject self, jlong rx, jlong tx)
{
    if (overlay == NULL)
        return 0;
    int width = cairo_image_surface_get_width(overlay), height = cairo_image_surface_get_height(overlay);
    cairo_surface_t *icon = cairo_image_surface_create(CAIRO_FORMAT_ARGB32, width, height);
    cairo_t *cr = cairo_create(icon);

    cairo_set_source_surface(cr, overlay, 0, 0);
    cairo_paint(cr);
    cairo_set_source_rgba(cr, 0, 0, 0, 0.6);
    cairo_rectangle(cr, 0, height * 0.6, width, height * 0.4);
    cairo_fill(cr);
    cairo_set_source_rgb(cr, 1, 1, 1);
    cairo_select_font_face(cr, "sans-serif", CAIRO_FONT_SLANT_NORMAL, CAIRO_FONT_WEIGHT_BOLD);
    cairo_set_font_size(cr, height * 0.14);
    drawRate(cr, "\xe2\x86\x93", rx, width * 0.05, height * 0.77);
    drawRate(cr, "\xe2\x86\x91", tx, width * 0.05, height * 0.95);
    cairo_destroy(cr);

    Buffer png = { NULL, 0, 0 };
    int result = cairo_surface_write_to_png_stream(icon, writeBuffer, &png) == CAIRO_STATUS_SUCCESS
                 && setDockIcon(png.data, png.used);
    free(png.data);
    cairo_surface_destroy(icon);
    return result;
}
