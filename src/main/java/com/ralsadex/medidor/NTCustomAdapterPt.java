/*
 * Binds a Cursor of records to list rows showing a title, a date, an id and a status icon. getView
 * moves the cursor to the row's position and reads the first three columns by index and "estado"
 * by name. getItem returns the same cursor moved to the requested row. setSelectedPosition stores
 * the highlighted row and triggers a redraw, and that row gets General's focus background.
 */
package com.ralsadex.medidor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class NTCustomAdapterPt extends BaseAdapter 
{
	private Cursor result;

    /**
     * -1 means no row is highlighted.
     */
    private int selectedPos = -1;

	private LayoutInflater mInflater;

	public NTCustomAdapterPt(Context context, Cursor result) 
	{
		this.selectedPos = -1;
		this.result = result;
		this.mInflater = LayoutInflater.from(context);
	}

	/*Sets the currently selected position in the list.*/
    public void setSelectedPosition(int pos)
    {
       selectedPos = pos;       
       // inform the view of this change
       notifyDataSetChanged();
    }

    public int getSelectedPosition()
    {
         return selectedPos;
    }
    
	public int getCount() 
	{
		return result.getCount();
	}
	
	public Object getItem(int position) 
	{
		if(this.result != null)
		{
			this.result.moveToPosition(position);
			// The shared cursor is returned already moved, so read it before the next move.
			return this.result;		
		
		}else
			return null;
	}

	public long getItemId(int position) 
	{
		return position;
	}

	static class ViewHolder 
	{
        TextView txtTitulo;
	    /**
	     * Color methods below are empty; only the row background shows selection.
	     */
	    TextView txtFecha;
	    TextView txtID;
	    ImageView imgEstado;

	    
	    public void setNormalColor()
	    {
	    }

	    public void setFocusColor()
	    {
	    }
	    
	}

	public View getView(int position, View currentView, ViewGroup parent) 
	{
		ViewHolder holder;

		if(currentView == null)
		{
			currentView = this.mInflater.inflate(R.layout.custom_row_view_pt, null);

			holder = new ViewHolder();

			holder.txtTitulo = (TextView) currentView.findViewById(R.id.pt_titulo);
			holder.txtFecha = (TextView) currentView.findViewById(R.id.pt_fecha);
			holder.txtID = (TextView) currentView.findViewById(R.id.pt_id);
			holder.imgEstado = (ImageView)  currentView.findViewById(R.id.pt_estado);

			currentView.setTag(holder);

		}else
		{
			holder = (ViewHolder) currentView.getTag();
		}

		if(this.result != null)
		{				
			this.result.moveToPosition(position);

			// Columns are read by index: 0 is the ID, 1 the title and 2 the date, so the query
			// feeding this adapter must keep that column order.
			holder.txtTitulo.setText(this.result.getString(1));
			holder.txtFecha.setText("Fecha: " + this.result.getString(2));
			holder.txtID.setText("ID: " + this.result.getString(0));
			
			// Defaults to estado_1. "estado" == 1 gives estado_3, any other positive value such as
			// 2 gives estado_2, and 0 or negative keeps estado_1.
			holder.imgEstado.setImageResource(R.drawable.estado_1);
			
			if(this.result.getInt(this.result.getColumnIndex("estado")) == 1)
				holder.imgEstado.setImageResource(R.drawable.estado_3);
			
			else if(this.result.getInt(this.result.getColumnIndex("estado")) > 0)
				holder.imgEstado.setImageResource(R.drawable.estado_2);
			
		}else
		{	
			holder.txtTitulo.setText("");
			holder.txtFecha.setText("");
			holder.txtID.setText("");
			holder.imgEstado.setImageDrawable(null);
		}		
		
		// Both branches set the background so recycled rows lose a previous highlight.
		if(this.selectedPos == position)
		{
        	holder.setFocusColor();
        	currentView.setBackgroundColor(General.bgcolor_focus);
		}else
		{
			holder.setNormalColor();
			currentView.setBackgroundColor(General.bgcolor_normal);
		}
 
		return currentView;
	}
}
