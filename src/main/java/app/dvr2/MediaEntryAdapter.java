/*
 * List adapter that renders the media screen's entries as rows, each with a type label, a name, a
 * size and date line, and Open, Share and Delete buttons. It keeps no copy of the data: the count,
 * the items and the rows are read from the owner's entries list on each call. Replacing that list
 * and notifying the adapter is therefore enough to change what is shown.
 */
package app.dvr2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selrovex.gcs.core.contract.MediaEntry;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class MediaEntryAdapter extends BaseAdapter {

    public final DvrMediaScreen owner;

    public final int videoColor;

    /**
     * One formatter is created per adapter and reused for every row. Locale.US fixes the digits,
     * and the time is shown in the device's default time zone.
     */
    public final SimpleDateFormat dateFormat;

    public final int imageColor;

    public MediaEntryAdapter(DvrMediaScreen owner) {
        super();
        this.owner = owner;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        this.videoColor = ContextCompat.getColor(owner.activity, R.color.primary);
        this.imageColor = ContextCompat.getColor(owner.activity, R.color.accent);
    }

    @Override
    public final int getCount() {
        return owner.entries.size();
    }

    @Override
    public final Object getItem(int position) {
        return (MediaEntry) owner.entries.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Row ids are positions, so an id does not stay with its entry when the list changes.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");

        DvrMediaScreen owner = this.owner;
        View row = convertView;
        // A recycled row is reused as it is; every text and listener below is set again, so
        // nothing from its previous entry survives.
        if(row == null){
            row = LayoutInflater.from(owner.activity).inflate(R.layout.adapter_media, parent, false);
        }
        MediaEntry entry = (MediaEntry) owner.entries.get(position);
        TextView typeText = row.findViewById(R.id.media_type);
        TextView nameText = row.findViewById(R.id.media_name);
        TextView infoText = row.findViewById(R.id.media_info);
        if(entry.isVideo()){
            typeText.setText(owner.context.getString(R.string.type_video));
            typeText.setTextColor(this.videoColor);
        } else {
            typeText.setText(owner.context.getString(R.string.type_photo));
            typeText.setTextColor(this.imageColor);
        }
        nameText.setText(entry.getName());
        long sizeBytes = entry.getSizeBytes();
        String sizeText;
        // Sizes use binary units and one decimal with a dot: 1572864 bytes gives 1.5 MB, 1536
        // bytes gives 1.5 KB, and 1023 bytes stays as 1023 B.
        if(sizeBytes >= 1048576){
            Locale locale = Locale.US;
            double bytes = sizeBytes;
            Double megabytes = Double.valueOf(bytes / 1048576.0d);
            sizeText = String.format(locale, "%.1f MB", Arrays.copyOf(new Object[]{megabytes}, 1));
        } else {
            if(sizeBytes >= 1024){
                Locale locale = Locale.US;
                Double kilobytes = Double.valueOf(sizeBytes / 1024.0d);
                sizeText = String.format(locale, "%.1f KB", Arrays.copyOf(new Object[]{kilobytes}, 1));
            } else {
                sizeText = sizeBytes + " B";
            }
        }
        Date date = new Date(entry.getCreatedAtMs());
        String dateText = this.dateFormat.format(date);
        infoText.setText(sizeText + "  •  " + dateText);
        TextView openButton = row.findViewById(R.id.media_open);
        openButton.setText(owner.context.getString(R.string.action_open));
        // Listeners are created anew on each bind, so a recycled row's buttons act on the entry
        // now at this position.
        openButton.setOnClickListener(new MediaEntryActionListener(owner, entry, 0));
        TextView shareButton = row.findViewById(R.id.media_share);
        shareButton.setText(owner.context.getString(R.string.action_share));
        shareButton.setOnClickListener(new MediaEntryActionListener(owner, entry, 1));
        TextView deleteButton = row.findViewById(R.id.media_delete);
        deleteButton.setText(owner.context.getString(R.string.action_delete));
        deleteButton.setOnClickListener(new MediaEntryActionListener(owner, entry, 2));
        return row;
    }
}
