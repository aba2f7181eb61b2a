/*
 * Binds the rows of a database Cursor to list rows, showing column 1 as the description and column
 * 0 as the code, and highlights one selected row. Both getItem and getView move the one shared
 * Cursor to the requested position before using it, so the object returned by getItem reflects
 * whatever position was set last. setSelectedPosition stores the index and calls
 * notifyDataSetChanged so that visible rows redraw with the focus or normal background.
 */
package com.ralsadex.medidor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class NTCustomAdapterZn extends BaseAdapter {

    private LayoutInflater mInflater;
    private Cursor result;

    public NTCustomAdapterZn(Context context, Cursor res) {
        result = res;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * A value of -1 means no row is selected, since list positions start at 0.
     */
    private int selectedPos = -1;

    public void setSelectedPosition(int selectedPos) {
        this.selectedPos = selectedPos;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPos;
    }

    @Override
    public int getCount() {
        return result.getCount();
    }

    @Override
    public Object getItem(int position) {
        if(result != null) {
            result.moveToPosition(position);
            // Returns the Cursor itself, moved to the row, rather than a per-row object.
            return result;
        }else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it follows the cursor order and not any value stored
        // in the row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Recycled views carry their ViewHolder in the tag, so findViewById runs only when a row
        // is first inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_row_view_zn, null);
            holder = new ViewHolder();
            holder.txtDescripcion = (TextView) convertView.findViewById(R.id.i_descripcion);
            holder.txtCodigo = (TextView) convertView.findViewById(R.id.i_codigo);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(result != null) {
            result.moveToPosition(position);
            holder.txtDescripcion.setText(result.getString(1));
            holder.txtCodigo.setText(result.getString(0));
        }else{
            holder.txtDescripcion.setText("");
            holder.txtCodigo.setText("");
        }

        // The background is set in both branches because a recycled view may still carry the focus
        // color from the row it showed before.
        if (selectedPos == position) {
            holder.setFocusColor();
            int bgcolor = General.bgcolor_focus;
            convertView.setBackgroundColor(bgcolor);
        } else {
            holder.setNormalColor();
            int bgcolor = General.bgcolor_normal;
            convertView.setBackgroundColor(bgcolor);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView txtDescripcion;
        TextView txtCodigo;

        public void setFocusColor(){
        }

        public void setNormalColor(){
        }

    }

}
