// Stand-in for androidx.activity's ActivityResult (not served by the registries here): an
// activity's result code and data.
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)
