/*
 * Holds a tree of store categories, each with an id, a name and an array of child categories. The
 * tree is built from nested maps and passed around as a Parcelable. Static helpers search it
 * depth-first: by id, for the parent of an id, and by an accent-insensitive name fragment. Nodes
 * built here use an empty child array rather than null, and both the searches and equals iterate
 * over it directly.
 */
package com.ralralio.common.store;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StoreCategoryInfo implements Parcelable
{
	int  					id;
	String  				name;
	StoreCategoryInfo[] 	subcategories;
	
	
	StoreCategoryInfo(String name)
	{
		this.id = 0;
		this.name = name;
		
		subcategories = new StoreCategoryInfo[0];
	}
	
	
	StoreCategoryInfo(int id, String name, StoreCategoryInfo[] subcategories)
	{
		this.id = id;
		this.name = name;
		this.subcategories = subcategories;
	}
	
	StoreCategoryInfo(Parcel parcel)
	{
		id = parcel.readInt();
		name = parcel.readString();
		// Reads the children with the same CREATOR, recursing down the tree in the order
		// writeToParcel wrote them.
		subcategories = (StoreCategoryInfo[])parcel.createTypedArray(CREATOR);
	}

	/**
	 * Returns the node whose direct children include the id. It checks its own children before
	 * descending into each child in order. The given root is never matched itself, so an id found
	 * only at the root gives null, and among duplicate ids the first found in this order wins.
	 */
	public static StoreCategoryInfo findParentById(StoreCategoryInfo parent, int id)
	{
		StoreCategoryInfo result = null;
		
		boolean done = false;
		
		for(StoreCategoryInfo p : parent.subcategories)
			if(p.id == id)
			{
				result = parent;
				done = true;
				break;
			}
	
		if(!done)
			for(StoreCategoryInfo p : parent.subcategories)
			{
				result = findParentById(p, id);
			
				if(result != null)
					break;
			}
		
		return result;
	}
	
	
	
    /**
     * Checks a whole level before recursing into each entry's children in order, so a match in the
     * given array wins over deeper ones; returns null when the id is absent.
     */
    public static StoreCategoryInfo findById(StoreCategoryInfo[] categories, int id)
    {
    	StoreCategoryInfo result = null;
    	
    	for(StoreCategoryInfo storeCategory : categories)
    		if(storeCategory.id == id)
    		{
    			result = storeCategory;
    			break;
    		}
    	
    	if(result == null)
    	{
        	for(StoreCategoryInfo storeCategory : categories)
        	{
            	result = findById(storeCategory.subcategories, id);
        		
        		if(result != null)
        			break;
        	}
    	}
    	
    	return result;
    }
	
	/**
	 * Compares each accent-stripped child name with the already stripped query, ignoring case. It
	 * keeps descending after a match, so matching descendants of a match are collected too,
	 * parents before children.
	 */
	private static void collectByName(StoreCategoryInfo category, String name, List categories)
	{
		for(StoreCategoryInfo s : category.subcategories)
		{
			if(org.apache.commons.lang3.StringUtils.containsIgnoreCase((CharSequence)org.apache.commons.lang3.StringUtils.stripAccents(s.name), (CharSequence)name)) 
				categories.add(s);
				
			collectByName(s, name, categories);
		}
	}
	
	/**
	 * For example, the query "cafe" matches a child named "Café" once both have lost their
	 * accents; the starting category itself is never included.
	 */
	public static StoreCategoryInfo[] findAllByName(StoreCategoryInfo category, String name)
	{
		List categories = new ArrayList();
		
		name = org.apache.commons.lang3.StringUtils.stripAccents(name);
		
		collectByName(category, name, categories);
		
		return (StoreCategoryInfo[])categories.toArray(new StoreCategoryInfo[categories.size()]);
	}


    
    /**
     * Each map needs an Integer "id", which is unboxed, so a missing id throws. It also has a
     * "name" and an optional "subcat" list that is parsed recursively; a null list gives an empty
     * array.
     */
    private static StoreCategoryInfo[] parseCategories(List catinfo)
    {
    	StoreCategoryInfo[] categories;
    	
        if(catinfo != null)
    	{
            categories = new StoreCategoryInfo[catinfo.size()];
    		
    		for(int i = 0; i < categories.length; i++)
    		{
    			Map mcat = (Map)catinfo.get(i);
    			
    			categories[i] = new StoreCategoryInfo((Integer)mcat.get("id"), (String)mcat.get("name"), parseCategories((List)mcat.get("subcat")));
    		}
    	}
        else
    		categories = new StoreCategoryInfo[0];
    	
    	return categories;
    }
    
    
    public static StoreCategoryInfo[] parseCategories(Map[] categories)
    {    	
    	return parseCategories(Arrays.asList(categories));
    }
   
    
    @Override
	public int describeContents()
    {
        return 0;
    }


	/**
	 * Nodes are equal when their ids match and their child arrays match pairwise, recursively;
	 * names are not compared.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean equal = false;
		
		if(o instanceof StoreCategoryInfo)
		{
			StoreCategoryInfo sci = (StoreCategoryInfo)o;
			
			if(id == sci.id && subcategories.length == sci.subcategories.length)
			{
				equal = true;
				
				for(int i = 0; i < subcategories.length; i++)
					if(!subcategories[i].equals(sci.subcategories[i]))
					{
						equal = false;
						break;
					}				
			}
		}
		
		return equal;
	}
	
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeString(name);
		// Written in the same order the Parcel constructor reads the fields back.
		dest.writeTypedArray(subcategories, flags);
	}
	
	/**
	 * The Parcel constructor reads child arrays with this same creator.
	 */
	public static final Parcelable.Creator CREATOR = new StoreCategoryCreator();
}
