// Stand-in for androidx.activity's ActivityResultLauncher (not served by the registries here).
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
