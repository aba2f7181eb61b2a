/*
 * Binds a Cursor of customer connections to list rows, one row per cursor row. getView moves the
 * cursor to the row's position, fills six text fields from named columns and picks a status icon
 * from "estado" and "final". setSelectedPosition stores the highlighted row and triggers a redraw,
 * and getView paints that row with General's focus background. getItem hands back the shared
 * cursor itself, so it and getView both move the same cursor position.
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

public class NTCustomAdapterCl extends BaseAdapter 
{
	private Cursor result;

    /**
     * -1 means no row is highlighted; the value is not checked against getCount.
     */
    private int selectedPos = -1;

	private LayoutInflater mInflater;

	public NTCustomAdapterCl(Context context, Cursor result) 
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
			// Returns the same Cursor object moved to the row, not a copy of it, so callers must
			// read values before the next getItem or getView moves it.
			this.result.moveToPosition(position);
			return this.result;		
		
		}else
			return null;
	}

	public long getItemId(int position) 
	{
		// The id is simply the position, not a database key.
		return position;
	}

	/**
	 * Caches the row's view lookups; the two color methods are empty here, so selection only
	 * changes the background.
	 */
	static class ViewHolder 
	{
        TextView txtCodigo;
	    TextView txtNombre;
	    TextView txtDomicilio;
	    TextView txtMedidor;
	    TextView txtObs;
	    TextView txtOrden;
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

		// Rows are inflated and their holder built only for new views; recycled views reuse the
		// holder stored in their tag.
		if(currentView == null)
		{
			currentView = this.mInflater.inflate(R.layout.custom_row_view_cl, null);

			holder = new ViewHolder();

			holder.txtNombre = (TextView) currentView.findViewById(R.id.it_nombre);
			holder.txtCodigo = (TextView) currentView.findViewById(R.id.it_codigo);
			holder.txtDomicilio = (TextView) currentView.findViewById(R.id.it_domicilio);
			holder.txtMedidor = (TextView) currentView.findViewById(R.id.it_medidor);
			holder.txtObs = (TextView) currentView.findViewById(R.id.it_observacion);
			holder.txtOrden = (TextView) currentView.findViewById(R.id.it_orden);

			holder.imgEstado = (ImageView)  currentView.findViewById(R.id.it_estado);

			currentView.setTag(holder);

		}else
		{
			holder = (ViewHolder) currentView.getTag();
		}

		if(this.result != null)
		{				
			this.result.moveToPosition(position);

			holder.txtNombre.setText(this.result.getString(this.result.getColumnIndex("razon_soci")));
			holder.txtCodigo.setText("Conexión: " + this.result.getString(this.result.getColumnIndex("cod_client")) );
			holder.txtDomicilio.setText(this.result.getString(this.result.getColumnIndex("domicilio")));

			holder.txtMedidor.setText("Medidor: " + this.result.getString(this.result.getColumnIndex("ntcp_cod_medidor")) );
			holder.txtObs.setText("Observación: " + this.result.getString(this.result.getColumnIndex("observacio")) );
			holder.txtOrden.setText("Orden: " + this.result.getString(this.result.getColumnIndex("ntcp_orden_medicion")) );

			// Defaults to estado_1. "estado" == 1 wins with estado_3 whatever "final" holds;
			// otherwise "final" > 0 gives estado_2. For example estado 0 with final 5 gives
			// estado_2, and estado 1 with final 5 gives estado_3.
			holder.imgEstado.setImageResource(R.drawable.estado_1);

			if(this.result.getInt(this.result.getColumnIndex("estado")) == 1)
			{
				holder.imgEstado.setImageResource(R.drawable.estado_3);
			
			}else if(this.result.getInt(this.result.getColumnIndex("final")) > 0)
			{
				holder.imgEstado.setImageResource(R.drawable.estado_2);
			}

		}else
		{	
			holder.txtNombre.setText("");
			holder.txtCodigo.setText("");
			holder.txtDomicilio.setText("");
			holder.txtMedidor.setText("");
			holder.txtObs.setText("");
			holder.txtOrden.setText("");

			holder.imgEstado.setImageDrawable(null);
		}		
		
		// Both branches set the background because views are recycled; a reused row that was
		// highlighted would otherwise keep the focus color.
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
