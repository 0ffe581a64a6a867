/*
 * Feeds an adapter view with icon cells for the icon picker. Each position is turned into a
 * drawable resource by SelectIconWin.getIconResource, using the position as a short.
 */
package no.prisarix.tasklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public final class IconAdapter extends BaseAdapter {
    private SelectIconWin iconWin;
    private Context context;

    public IconAdapter(SelectIconWin iconWin, Context context) {
        super();
        this.iconWin = iconWin;
        this.context = context;
    }

    @Override
    public final int getCount() {return 165;}
    @Override
    public final Object getItem(int position) {return SelectIconWin.getIconResource((short)position);}
    @Override
    public final long getItemId(int position) {return position;}

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell keeps its layout and only its image is replaced. A fresh icon_sel cell
        // is inflated only when none is passed in.
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.icon_sel, null);
        }
        final ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
        imgIcon.setImageDrawable(iconWin.getResources().getDrawable(SelectIconWin.getIconResource((short)position)));
        return v;
    }
}
