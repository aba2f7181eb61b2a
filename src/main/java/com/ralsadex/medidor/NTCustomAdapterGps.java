/*
 * Binds an in-memory ArrayList of Puntos.TempData points to list rows. Each row shows a
 * three-digit 1-based row number, the observation, latitude and longitude to six decimals, and a
 * distance in metres. setSelectedPosition highlights a row with General's focus background and
 * redraws the list.
 */
package com.ralsadex.medidor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class NTCustomAdapterGps extends BaseAdapter 
{
	private ArrayList<Puntos.TempData> result;

    private int selectedPos = -1;

	private LayoutInflater mInflater;

	public NTCustomAdapterGps(Context context, ArrayList<Puntos.TempData> result)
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
    	// An empty list always reports -1, even if a position was set earlier.
    	if(this.result.size() > 0)
    		return selectedPos;
    	else
    		return -1;
    }
    
	public int getCount() 
	{
		return result.size();
	}
	
	public Object getItem(int position) 
	{
		// Returns the list element itself, not a cursor.
		if(this.result != null)
			return this.result.get(position);
		else
			return null;
	}

	public long getItemId(int position) 
	{
		return position;
	}

	static class ViewHolder
	{
	    TextView txtRenglon;
	    TextView txtObs;
	    TextView txtGps;
	    TextView txtMts;

	    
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
			currentView = this.mInflater.inflate(R.layout.custom_row_view_gps, null);

			holder = new ViewHolder();

			holder.txtRenglon = (TextView) currentView.findViewById(R.id.pt_renglon);
			holder.txtObs = (TextView) currentView.findViewById(R.id.pt_observacion);
			holder.txtGps = (TextView) currentView.findViewById(R.id.pt_gps);
			holder.txtMts = (TextView) currentView.findViewById(R.id.pt_mts);

			currentView.setTag(holder);

		}else
		{
			holder = (ViewHolder) currentView.getTag();
		}

		if(this.result != null)
		{				
			// position + 1 padded to three digits: position 0 gives "001" and 122 gives "123";
			// position 999 gives "1000" because wider values are not cut.
			holder.txtRenglon.setText( String.format("%03d", (position + 1)) );
			holder.txtObs.setText(this.result.get(position).observacion);

			// String.format without a Locale uses the device default, so the decimal separator may
			// be a comma; 6 decimals give for example "-34.603722, -58.381592".
			holder.txtGps.setText(String.format("%.6f",this.result.get(position).latitude) + ", "  + String.format("%.6f",this.result.get(position).longitude));
			// Double.toString keeps at least one decimal, so 3 metres shows as "3.0mts" and 12.5
			// as "12.5mts".
			holder.txtMts.setText(Double.toString(this.result.get(position).metros) + "mts");			

		}else
		{	
			holder.txtRenglon.setText("");
			holder.txtObs.setText("");
			holder.txtGps.setText("");
			holder.txtMts.setText("");
		}		
		
		// Set in both branches so a recycled row drops an old highlight.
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
