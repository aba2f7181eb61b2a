/*
 * Renders the document list shared with Cobranza as rows with a checkbox. It keeps the list
 * reference passed in, so a checkbox click changes the same TempData objects that Cobranza sums,
 * then notifies the registered DataCustomListener. Rows are recycled through ViewHolder. One
 * position, set through setSelectedPosition, is drawn in focus colours.
 */
package com.ralsadex.medidor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralsadex.lib.Utiles;

import java.util.ArrayList;

public class CobranzaCompAdapter extends BaseAdapter {
	private final ArrayList<Cobranza.TempData> result;
	private final LayoutInflater mInflater;
	private DataCustomListener listener;
	/**
	 * -1 means no row is highlighted; setSelectedPosition redraws the list so the change shows at
	 * once.
	 */
	private int selectedPos = -1;
	
    public CobranzaCompAdapter(Context context, ArrayList<Cobranza.TempData> result) {
        this.result = result;
        mInflater = LayoutInflater.from(context);
        listener = null;
    }

    /**
     * Only one listener is kept; a second call to setCustomObjectListener replaces the first.
     */
    public interface DataCustomListener {
        public void onDataChanged(); 
    }
    
    public void setCustomObjectListener(DataCustomListener listener) {  
        this.listener = listener;
    } 

    public void setSelectedPosition(int pos){
        selectedPos = pos;

        // inform the view of this change
        notifyDataSetChanged();
    } 

    /**
     * Returns -1 for an empty list, whatever position was stored.
     */
    public int getSelectedPosition(){
        if(result.size() > 0)
            return selectedPos;
        else
            return -1;
    } 

    @Override
    public int getCount() {
        return result.size();
    }

    @Override
    public Object getItem(int position) {
        if(result != null) {
            return result.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The click listener is attached only when a row is inflated. It finds its item through the
     * checkbox tag, which is reset on every bind, so a recycled row toggles the item it currently
     * shows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.cobranza_comp_item, null);
            holder = new ViewHolder();
            holder.txtComprobante = (TextView) view.findViewById(R.id.it_comp);
            holder.txtFecha = (TextView) view.findViewById(R.id.it_vto);
            holder.txtImporte = (TextView) view.findViewById(R.id.it_importe);
            holder.txtImputacion = (TextView) view.findViewById(R.id.it_imputacion);
            holder.txtInteres = (TextView) view.findViewById(R.id.it_interes);
            holder.txtSaldo = (TextView) view.findViewById(R.id.it_saldo);
            
            holder.opSele = (CheckBox) view.findViewById(R.id.checkBox1);
            holder.opSele.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    Cobranza.TempData changeable = (Cobranza.TempData) v.getTag();
                    // Flips the model value instead of reading the checkbox; each bind then sets
                    // the checkbox from the model, so model and view agree after scrolling.
                    changeable.setChecked(!changeable.getChecked());
                    if(listener != null) {
                        listener.onDataChanged();
                    }
                }
            });
            
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        Cobranza.TempData changeable = (Cobranza.TempData) getItem(position);
        holder.opSele.setTag(changeable);
        
        if (result != null) {
            holder.txtComprobante.setText("Comprobante: " + result.get(position).getComprobante());
            holder.txtFecha.setText("Fecha Vencimiento: " + Utiles.DateToString(result.get(position).fecha_vto_pan));
            holder.txtImporte.setText("Importe: " + Utiles.FormatoMoneda(result.get(position).importe_vt, General.decimales_tot));
            holder.txtInteres.setText("Interes: " + Utiles.FormatoMoneda(result.get(position).interes, General.decimales_tot));
            holder.txtImputacion.setText("Imputación: " + Utiles.FormatoMoneda(result.get(position).imputacion, General.decimales_tot));
            holder.txtSaldo.setText("Saldo: " + Utiles.FormatoMoneda(result.get(position).getSaldo(), General.decimales_tot));
            holder.opSele.setChecked(result.get(position).getChecked());
        }
        else {
            holder.txtComprobante.setText("");
            holder.txtFecha.setText("");
            holder.txtImporte.setText("");
            holder.txtInteres.setText("");
            holder.txtImputacion.setText("");
            holder.txtSaldo.setText("");
            holder.opSele.setChecked(false);
        }

        // Both branches set colours and background because a recycled row may still carry the
        // highlight of another position.
        if(selectedPos == position){
            holder.setFocusColor();
            view.setBackgroundColor(General.bgcolor_focus);
        }
        else{
            holder.setNormalColor();
            view.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        return view;
    }

    /**
     * Caches the row's child views so getView does not look them up again each time a row is
     * reused.
     */
    static class ViewHolder {
    	TextView txtComprobante;
    	TextView txtFecha;
        TextView txtImporte;
        TextView txtImputacion;
        TextView txtInteres;
        TextView txtSaldo;
    	CheckBox opSele;

        public void setNormalColor(){
            txtComprobante.setTextColor(General.color_normal_1);
            txtFecha.setTextColor(General.color_normal_2);
            txtImporte.setTextColor(General.color_normal_2);
            txtImputacion.setTextColor(General.color_normal_2);
            txtInteres.setTextColor(General.color_normal_2);
            txtSaldo.setTextColor(General.color_normal_1);
        }

        public void setFocusColor(){
            txtComprobante.setTextColor(General.color_focus_1);
            txtFecha.setTextColor(General.color_focus_2);
            txtImporte.setTextColor(General.color_focus_2);
            txtImputacion.setTextColor(General.color_focus_2);
            txtInteres.setTextColor(General.color_focus_2);
            txtSaldo.setTextColor(General.color_focus_1);
        }

    }    

}
