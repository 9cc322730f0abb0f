package com.PelvoVan;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.Vector;

/**
 * Lays out thumbnail images in a table, two per row
 */
public class ThumbsPage 
{
	private final int NUM_OF_THUMBS_IMAGES_PER_ROW = 2;
	private Context m_Context;
	private TableLayout m_TableLayout;
	private Vector<TableRow> m_TableRowsVector;
	
	/**
	 * Default constructor
	 * @param context The context to use this object in
	 * @param tableLayout The table to add the thumbs to
	 */
	ThumbsPage(Context context, TableLayout tableLayout) 
	{	
		m_Context = context;
		m_TableLayout = tableLayout;
	}
 
	/**
	 * Add a new thumb to the page
	 * @param bitmap The image to show in the thumb
	 * @param index The number of the thumb to add to the page 
	 * @return The thumb entry instance
	 */
	public View ShowNewThumb(Bitmap bitmap, int index) 
	{
	    // Indexes must arrive in order 0, 1, 2 and so on. An even index opens a new row, and an
	    // odd index joins row index/2, which must already exist.
	    View categoryView = CreateCategoryView(bitmap);
	    AddCategoryView(categoryView, index);
	    return categoryView;
	}
	
	/**
	 * Create a thumb view entry
	 * @param bitmap The image to show in the thumb
	 * @return The new thumb view
	 */
	private View CreateCategoryView(Bitmap bitmap)
	{
		LayoutInflater inflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.thumb_entry, null);
		ImageView categoryBtn = (ImageView)layout.findViewById(R.id.thumbImage);	
		// The empty listener makes the image clickable without any action.
		categoryBtn.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{				
			}
		});
		categoryBtn.setPadding(0, 15, 0, 5);
		categoryBtn.setImageBitmap(bitmap);
		return layout;
	}
	
	/**
	 * Adds a single thumb entry to the screen layout
	 * @param categoryView An instance of the current thumb that is being added
	 * @param index The number of the thumb
	 */
	private void AddCategoryView(View categoryView, int index)
	{
		TableRow tr;
		//Two thumbs per row
		if ((index % NUM_OF_THUMBS_IMAGES_PER_ROW) == 0)
			tr = AddNewRow(m_Context);
		else
			tr = GetTableRow(index/NUM_OF_THUMBS_IMAGES_PER_ROW); 
		
		if (tr != null)
		{
			// The row's gravity and layout params are set again each time a thumb is added.
			tr.setGravity(Gravity.CENTER);
			TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT); 
			tr.setLayoutParams(tableRowParams);
			tr.addView(categoryView);
		}
	}	
	
	/**
	 * Get the TableRow instance of a given numbered row
	 * @param rowNumber Number of the row to work in
	 * @return The TableRow object
	 */
	private TableRow GetTableRow(int rowNumber)
	{
		// A row number past the end gives null instead of throwing.
		if (m_TableRowsVector.size() <= rowNumber)
			return(null);
		
		return(m_TableRowsVector.get(rowNumber));
	}
	
	/**
	 * Add a new row to the screen layout
	 * @param context The context to be used 
	 * @return The new table row that was created
	 */
	private TableRow AddNewRow(Context context)
	{
		TableRow tr = new TableRow(context);	
		m_TableLayout.addView(tr);
		// The vector is created lazily, when the first row is added.
		if (m_TableRowsVector == null)
			m_TableRowsVector = new Vector<TableRow>();
		m_TableRowsVector.add(tr);
		return(tr);
	}
}
