/*
 * Extends SimpleAdapter so list rows can show more than its standard from/to binding: a colour
 * swatch, images decoded from file paths, and in/out pictures and texts. The adapter keeps the
 * data list so it can read each row's map back by position. getItemId uses that map for the
 * numeric id, and getView checks it for the extra keys after the default binding has run.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import hk.dorlatra.student.wss.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolAppAdapter extends SimpleAdapter {
	ArrayList _data;
	Context ctx;

	public SchoolAppAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);

		// The cast requires the caller to pass an ArrayList; any other List implementation fails
		// here.
		_data = (ArrayList)data;
		this.ctx = context;

	}

	 @Override
	 public long getItemId(int position) {
		 HashMap<String,String> item = (HashMap<String,String>) _data.get(position);
		
		 // The row id comes from the map's "id" value, which must parse as an int; for example,
		 // "17" gives 17.
		 return Integer.valueOf(item.get("id"));
	 }

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	 View view = super.getView(position, convertView, parent);
	
	 HashMap<String,String> item = (HashMap<String,String>) _data.get(position);
	
	 if (item.get("bgColor")!=null) {

		 TextView t = (TextView) view.findViewById(R.id.bgColor);
		 // bgColor uses Color.parseColor syntax such as "#RRGGBB"; the text is cleared so only the
		 // colour shows.
		 t.setBackgroundColor(Color.parseColor(item.get("bgColor")));
		 t.setText("");
	 }
	
	 
	 // An image value made only of digits is a resource id left to the default binding; any other
	 // value is treated as a file path and decoded from disk.
	 if (item.get("image")!=null && !item.get("image").matches("\\d+?")) {
		 Bitmap bitmap = null;
	
		 try {
			 bitmap = MediaStore.Images.Media.getBitmap( this.ctx.getContentResolver(), Uri.fromFile( new File( item.get("image") ) ) ); 
			
			 ((ImageView) view.findViewById(R.id.ItemImage)).setImageBitmap(bitmap);
			
		 } catch (Exception e) {
			 Log.i("schoolapp","getImage Error from: "+item.get("image"),e);
		 }

	 }

	 // photo is drawn into the same ItemImage view, so when a row has both image and photo, the
	 // photo is what shows.
	 if (item.get("photo")!=null) {
		 Bitmap bitmap = null;
	
		 try {
			 bitmap = MediaStore.Images.Media.getBitmap( this.ctx.getContentResolver(), Uri.fromFile( new File( item.get("photo") ) ) ); 
			
			((ImageView) view.findViewById(R.id.ItemImage)).setImageBitmap(bitmap);
			
		} catch (Exception e) {
			Log.i("schoolapp","getImage Error from: "+item.get("photo"),e);
		}
		 
	 }
	 
	 // Here and below, a decoding failure is logged and the view keeps whatever the default
	 // binding put there.
	 if ( item.get("inPicPath")!=null ) {
			Log.i("schoolapp", " inPicPath="+ item.get("inPicPath"));
			
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap( this.ctx.getContentResolver(), Uri.fromFile( new File( item.get("inPicPath")) ) ); 
				
				((ImageView) view.findViewById(R.id.inPicPath)).setImageBitmap(bitmap);

			} catch (Exception e) {
				Log.i("schoolapp","getImage Error from: "+item.get("inPicPath"),e);
			}

	 }
	 
	 if ( item.get("outPicPath")!=null ) {
			Log.i("schoolapp", " outPicPath="+ item.get("outPicPath"));
			
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap( this.ctx.getContentResolver(), Uri.fromFile( new File( item.get("outPicPath")) ) ); 
				
				((ImageView) view.findViewById(R.id.outPicPath)).setImageBitmap(bitmap);

			} catch (Exception e) {
				Log.i("schoolapp","getImage Error from: "+item.get("outPicPath"),e);
			}

	 }
	 
	 if (item.get("inTitle") !=null) {
		 ((TextView)view.findViewById(R.id.inTitle)).setText(item.get("inTitle"));
	 }

	 if (item.get("inLate") !=null) {
		 ((TextView)view.findViewById(R.id.inLate)).setText(item.get("inLate"));
	 }
	 
	 if (item.get("outTitle") !=null) {
		 ((TextView)view.findViewById(R.id.outTitle)).setText(item.get("outTitle"));
	 }

	 return view;
	 }

}
