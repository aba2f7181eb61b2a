/*
 * Array adapter that shows each option string in a row_view_opt row, with the icon at the same
 * index drawn at its start. opciones and imageId are indexed by the same position, so imageId
 * needs at least as many entries as opciones.
 */
package com.ralsadex.medidor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CustomList extends ArrayAdapter<String>{
 private final Activity context;
 private final String[] opciones;
 private final Integer[] imageId;
 public CustomList(Activity context, 
                      String[] opciones, Integer[] imageId) {
  super(context, R.layout.row_view_opt, opciones);
  this.context = context;
  this.opciones = opciones;
  this.imageId = imageId;
 }
 @Override
 public View getView(int position, View view, ViewGroup parent) {
  LayoutInflater inflater = context.getLayoutInflater();
  // Each call inflates a new row and does not reuse the recycled view passed in.
  View rowView= inflater.inflate(R.layout.row_view_opt, null, true);
  
  TextView txtTitle = (TextView) rowView.findViewById(R.id.txt_opmenu);
  
  txtTitle.setText(" " + opciones[position]);
  txtTitle.setCompoundDrawablesWithIntrinsicBounds(imageId[position], 0, 0, 0);
  return rowView;
 };
}
