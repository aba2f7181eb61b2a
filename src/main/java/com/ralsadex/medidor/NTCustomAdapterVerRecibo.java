/*
 * Lists receipts from a Cursor, read by column name through an NTCursor wrapper. Each row shows a
 * shortened receipt id, seller code, date, client and formatted amount. It also shows an
 * observation block made of the export state followed by one line per detail row. Those detail
 * rows come from a separate recibo_det query run every time a row is bound. The selected row
 * switches all six texts to General's focus colors and its background to the focus background.
 * setSelectedPosition redraws the list to apply this.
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
import com.ralsadex.lib.Utiles;

public class NTCustomAdapterVerRecibo extends BaseAdapter 
{
	private final Cursor result;

    private int selectedPos = -1;

    private final NTCursor rs;

    private final LayoutInflater mInflater;

	/**
	 * selectedPos is not set here, so it keeps its field initializer of -1.
	 */
	public NTCustomAdapterVerRecibo(Context context, Cursor result)
	{
		this.result = result;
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
	    TextView txtRecibo;
	    TextView txtVendedor;
	    TextView txtFecha;
	    TextView txtCliente;
        TextView txtTotal;
	    TextView txtObs;

	    /**
	     * Text colors are restored in the normal state because recycled views may still carry
	     * focus colors.
	     */
	    public void setNormalColor()
	    {
	    	txtRecibo.setTextColor(General.color_normal_1);
	    	txtVendedor.setTextColor(General.color_normal_1);
	    	txtFecha.setTextColor(General.color_normal_2);
	    	txtCliente.setTextColor(General.color_normal_1);
	    	txtTotal.setTextColor(General.color_normal_1);
	    	txtObs.setTextColor(General.color_normal_1);
	    }

	    public void setFocusColor()
	    {
	    	txtRecibo.setTextColor(General.color_focus_1);
	    	txtVendedor.setTextColor(General.color_focus_1);
	    	txtFecha.setTextColor(General.color_focus_2);
	    	txtCliente.setTextColor(General.color_focus_1);
	    	txtTotal.setTextColor(General.color_focus_1);
	    	txtObs.setTextColor(General.color_focus_1);
	    }
	}

	public View getView(int position, View currentView, ViewGroup parent) 
	{
		ViewHolder holder;

		if(currentView == null)
		{
			currentView = this.mInflater.inflate(R.layout.custom_row_view_ver_recibo, null);

			holder = new ViewHolder();

			holder.txtRecibo = (TextView) currentView.findViewById(R.id.et_recibo);
			holder.txtVendedor = (TextView) currentView.findViewById(R.id.et_vendedor);
			holder.txtFecha = (TextView) currentView.findViewById(R.id.et_fecha);
			holder.txtCliente = (TextView) currentView.findViewById(R.id.et_cliente);
			holder.txtTotal = (TextView) currentView.findViewById(R.id.et_total);
			holder.txtObs = (TextView) currentView.findViewById(R.id.et_obs);

			currentView.setTag(holder);

		}else
		{
			holder = (ViewHolder) currentView.getTag();
		}

		if(this.result != null)
		{
			this.rs.moveToPosition(position);

			// Shows only the first 8 characters of "uuid".
			holder.txtRecibo.setText("Recibo: " + rs.getString("uuid").substring(0, 8) );
			holder.txtVendedor.setText("Código Vendedor: " + rs.getString("cod_vended") );
			holder.txtFecha.setText("Fecha: " + rs.getString("fecha") );
			holder.txtCliente.setText("Cliente: " + rs.getString("razon_soci"));

			double importe = rs.getDouble("importe");
			
			// The amount is formatted with General.decimales_tot decimals, the same as each detail
			// line below.
			holder.txtTotal.setText("Importe: " + Utiles.FormatoMoneda(importe, General.decimales_tot));

			String Obs = "";

			// estado 0 reads as pending export, and any other value as exported.
			if(rs.getInt("estado") == 0)
				Obs = Obs + "Estado=Pendiente Exportar\n\n";
			else
				Obs = Obs + "Estado=Exportado\n\n";

			// The uuid is bound as a query argument, and ordering by renglon keeps the detail
			// lines in sequence.
			String sql = "select * from recibo_det where uuid = ? order by renglon";

			// This query runs on every bind, including scrolling and each redraw from
			// setSelectedPosition.
			Cursor result = General.db.rawQuery(sql, new String[]{rs.getString("uuid")});

            NTCursor rs2 = new NTCursor(result);
            rs2.moveToFirst();
            
            double cobro = 0;
            
			// With no detail rows, moveToFirst leaves the cursor after the end, so only the state
			// line is shown.
			while(!rs2.isAfterLast())
			{
				cobro = rs2.getDouble("cobro");

				// Each line reads t_comp - n_comp - fecha_vto - $ amount, for example "FAC - 123 -
				// <vto> - $ 1.500,00" for a cobro of 1500 at two decimals.
				Obs = Obs + rs2.getString("t_comp") + " - " + rs2.getString("n_comp") + " - " + rs2.getString("fecha_vto") + " - $ " + Utiles.FormatoMoneda(cobro, General.decimales_tot)  +  "\n";

				rs2.moveToNext();
			}

			// The detail cursor is closed once all lines are appended, before the text is set.
			rs2.close();

			holder.txtObs.setText(Obs);

		}else
		{	
			holder.txtRecibo.setText("");
			holder.txtFecha.setText("");
			holder.txtCliente.setText("");
			holder.txtTotal.setText("");
			holder.txtObs.setText("");
		}		
		
		// Both colors and background are set in each branch because recycled rows carry the
		// previous state.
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
