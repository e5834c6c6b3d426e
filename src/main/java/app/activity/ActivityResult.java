/*
 * Holds the outcome an activity hands back, a result code plus an optional Intent, and writes it
 * into a Parcel so it can cross process boundaries. Reading it back is left to the CREATOR object.
 * toString shows the two standard codes by name for logging.
 */
package app.activity;

import app.parcel.ParcelCreator;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityResult implements Parcelable {
    public static final Parcelable.Creator<ActivityResult> CREATOR = new ParcelCreator(7);
    public final Intent data;
    public final int resultCode;

    public ActivityResult(Intent data, int resultCode) {
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    public final String toString() {
        String codeText;
        StringBuilder sb = new StringBuilder();
        sb.append("ActivityResult{");
        sb.append("resultCode=");
        int code = this.resultCode;
        // -1 and 0 are Android's Activity.RESULT_OK and RESULT_CANCELED; any other code, such as
        // 5, prints as its plain number.
        if (code == -1) {
            codeText = "RESULT_OK";
        } else if (code != 0) {
            codeText = String.valueOf(code);
        } else {
            codeText = "RESULT_CANCELED";
        }
        sb.append(codeText);
        sb.append(", data=");
        sb.append(this.data);
        sb.append('}');
        return sb.toString();
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        // Write order is resultCode, then the presence flag, then the Intent's own fields, and a
        // reader must consume them in exactly this order.
        dest.writeInt(this.resultCode);
        Intent intent = this.data;
        // 1 marks that an Intent follows, 0 that there is none
        int hasData = 1;
        if (intent == null) {
            hasData = 0;
        }
        dest.writeInt(hasData);
        if (intent != null) {
            intent.writeToParcel(dest, flags);
        }
    }
}
