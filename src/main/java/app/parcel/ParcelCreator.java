/*
 * Rebuilds the two parcelables from a Parcel, chosen by kind. Every kind other than 7 is read as
 * an IntentSenderRequest, both here and in newArray.
 */
package app.parcel;

import app.activity.ActivityResult;
import app.activity.IntentSenderRequest;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable.Creator shared by the app's parcelables; the kind picks the type: 7 ActivityResult,
 * 8 IntentSenderRequest. Each reads back the layout its writeToParcel writes.
 */
public final class ParcelCreator implements Parcelable.Creator {
    private final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        if (kind == 7) {
            // The result code comes first, then a presence int: 0 means there is no Intent,
            // anything else means the Intent follows.
            int resultCode = in.readInt();
            return new ActivityResult(in.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(in), resultCode);
        }
        IntentSender sender = in.readParcelable(IntentSender.class.getClassLoader());
        Intent fillIn = in.readParcelable(Intent.class.getClassLoader());
        // The two ints are read in parcel order as the third and fourth constructor arguments.
        return new IntentSenderRequest(sender, fillIn, in.readInt(), in.readInt());
    }

    @Override
    public Object[] newArray(int size) {
        return kind == 7 ? new ActivityResult[size] : new IntentSenderRequest[size];
    }
}
