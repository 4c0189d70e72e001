package ly.img.android.pesdk.annotations

/**
 * Marks a holder of event names that settings dispatch.
 */
@Target(AnnotationTarget.CLASS)
annotation class ImglyEvents
