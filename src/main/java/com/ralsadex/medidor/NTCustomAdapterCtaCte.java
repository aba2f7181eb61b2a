/*
 * Binds a Cursor of customer accounts to list rows through an NTCursor wrapper that reads columns
 * by name. Each row shows the name, a multi-line details block and the meter code, and the
 * highlighted row gets General's focus background. setSelectedPosition stores that row and
 * triggers a redraw.
 */
package com.ralsadex.medidor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsadex.lib.NTCursor;

public class NTCustomAdapterCtaCte extends BaseAdapter 
{
	private final Cursor result;

    private int selectedPos = -1;

    private final NTCursor rs;

	private final LayoutInflater mInflater;

	public NTCustomAdapterCtaCte(Context context, Cursor result)
	{
		this.selectedPos = -1;
		this.result = result;
		// The wrapper provides by-name column access for getView; getItem still moves and returns
		// the raw cursor.
		this.rs = new NTCursor(this.result);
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
			// Returns the shared cursor moved to the row, so its values must be read before
			// anything moves it again.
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
	    TextView txtNombre;
	    TextView txtDatos;
	    TextView txtMedidor;
	}

	public View getView(int position, View currentView, ViewGroup parent) 
	{
		ViewHolder holder;

		if(currentView == null)
		{
			currentView = this.mInflater.inflate(R.layout.custom_row_view_ctacte, null);

			holder = new ViewHolder();

			holder.txtNombre = (TextView) currentView.findViewById(R.id.it_nombre);
			holder.txtDatos = (TextView) currentView.findViewById(R.id.it_datos);
			holder.txtMedidor = (TextView) currentView.findViewById(R.id.it_medidor);

			currentView.setTag(holder);

		}else
		{
			holder = (ViewHolder) currentView.getTag();
		}

		if(this.result != null)
		{
			this.rs.moveToPosition(position);

			// Picks the first non-empty phone in the order telefono_movil, telefono_1, telefono_2.
			// For example a mobile of "" and telefono_1 of null with telefono_2 of "555" gives
			// "555". A null at the end becomes "".
			String telef = rs.getString("telefono_movil");

			if(telef == null || telef.equals(""))
				telef = rs.getString("telefono_1");

			if(telef == null || telef.equals(""))
				telef = rs.getString("telefono_2");

			if(telef == null)
				telef = "";

			holder.txtNombre.setText(rs.getString("razon_soci") );

			// Builds six newline-separated lines: connection, address, phone, zone code and name,
			// reading order and invoice order.
			holder.txtDatos.setText("Conexión: " + rs.getString("cod_client") +
					                "\n" + rs.getString("domicilio") +
					                "\nTelef.: " + telef +
					                "\nZona: " + rs.getString("cod_zona") + "-" + rs.getString("nombre_zon") +
					                "\nOrden Medición: " + rs.getString("ntcp_orden_medicion")  +
					                "\nOrden Factura: " + rs.getString("ntcp_orden_factura"));

			holder.txtMedidor.setText("Medidor: " + rs.getString("ntcp_cod_medidor"));
		}else
		{	
			holder.txtNombre.setText("");
			holder.txtDatos.setText("");
		}		
		
		// Set in both branches because recycled rows would otherwise keep an old highlight.
		if(this.selectedPos == position)
		{
			currentView.setBackgroundColor(General.bgcolor_focus);

		}else
		{
			currentView.setBackgroundColor(General.bgcolor_normal);
		}
 
		return currentView;
	}
}
