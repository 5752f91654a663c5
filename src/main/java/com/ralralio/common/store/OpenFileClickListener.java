/*
 * Opens the installed book file through the application object when the open button is clicked,
 * using the clicked view's context.
 */
package com.ralralio.common.store;

import android.view.View;

import com.ralralio.common.Ralralio;

import java.io.File;

final class OpenFileClickListener implements View.OnClickListener
{
	final BundleInfoFragment fragment;
	
	File file;
	
	public OpenFileClickListener(BundleInfoFragment fragment, File file)
	{
		this.fragment = fragment;
		
		this.file = file;
	}
	

   	@Override
	public final void onClick(View view)
   	{
       	Ralralio.getInstance().openBook(file, view.getContext());
    }
}
