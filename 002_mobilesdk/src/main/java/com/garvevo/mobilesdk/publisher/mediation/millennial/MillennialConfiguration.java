/*
 * Holds the settings a Millennial mediation ad is built from: an ap id, an ad type string, a flag
 * that forces a load failure, and targeting values such as age, location and keywords. Every
 * targeting setter writes under a fixed string key into one Hashtable, and the matching getter
 * reads that key back. The ad views pass the whole table to the MMAdView constructor through
 * getMetaValues. A getter returns null for a key that was never set.
 */
package com.garvevo.mobilesdk.publisher.mediation.millennial;

import java.util.Hashtable;

/**
 * MillennialConfiguration
 *
 */
public class MillennialConfiguration
{
	/**
	 * Read by both ad views: the inline view turns its first returned ad into a load failure, and
	 * the interstitial reports failure without requesting an ad at all.
	 */
	private boolean failLoad = false;
	private String apid;
	private String adType;
	/**
	 * Single store for all targeting values. Because it is a Hashtable, passing null to any
	 * targeting setter throws NullPointerException, so a value can be overwritten but not cleared
	 * through the setters.
	 */
	private Hashtable<String, String> metaValues;
	
	public boolean isFailLoad()
	{
		return failLoad;
	}
	
	public void setFailLoad(boolean failLoad)
	{
		this.failLoad = failLoad;
	}

	public MillennialConfiguration()
	{
		// Created here so the getters and setters work straight away. The getters fail only if
		// setMetaValues has replaced the table with null.
		metaValues = new Hashtable<String, String>();
	}
	
	public String getApid() 
	{
		return apid;
	}
	
	public void setApid(String apid) 
	{
		this.apid = apid;
	}
	
	public String getAdType() 
	{
		return adType;
	}
	
	public void setAdType(String adType) 
	{
		this.adType = adType;
	}
	
	public String getAge() 
	{
		return metaValues.get("age");
	}
	
	public void setAge(String age) 
	{
		metaValues.put("age", age);
	}
	
	public String getChildren()
	{
		return metaValues.get("children");
	}
	
	public void setChildren(String children)
	{
		metaValues.put("children", children);
	}
	
	public String getEducation() 
	{
		return metaValues.get("education");
	}
	
	public void setEducation(String education) 
	{
		metaValues.put("education", education);
	}
	
	public String getEthnicity() 
	{
		return metaValues.get("ethnicity");
	}
	
	public void setEthnicity(String ethnicity) 
	{
		metaValues.put("ethnicity", ethnicity);
	}
	
	public String getGender() 
	{
		return metaValues.get("gender");
	}
	
	public void setGender(String gender) 
	{
		metaValues.put("gender", gender);
	}
	
	public String getHeight() 
	{
		return metaValues.get("height");
	}
	
	public void setHeight(String height) 
	{
		metaValues.put("height", height);
	}
	
	public String getIncome() 
	{
		return metaValues.get("income");
	}
	
	public void setIncome(String income)
	{
		metaValues.put("income", income);
	}
	
	public String getKeywords()
	{
		return metaValues.get("keywords");
	}
	
	public void setKeywords(String keywords)
	{
		metaValues.put("keywords", keywords);
	}
	
	public String getLatitude() 
	{
		return metaValues.get("latitude");
	}
	
	public void setLatitude(String latitude) 
	{
		metaValues.put("latitude", latitude);
	}
	
	public String getLongitude() 
	{
		return metaValues.get("longitude");
	}
	
	public void setLongitude(String longitude) 
	{
		metaValues.put("longitude", longitude);
	}
	
	public String getMarital() 
	{
		return metaValues.get("marital");
	}
	
	public void setMarital(String marital) 
	{
		metaValues.put("marital", marital);
	}
	
	public String getOrientation() 
	{
		return metaValues.get("orientation");
	}
	
	public void setOrientation(String orientation) 
	{
		metaValues.put("orientation", orientation);
	}
	
	public String getPolitics() 
	{
		return metaValues.get("politics");
	}
	
	public void setPolitics(String politics) 
	{
		metaValues.put("politics", politics);
	}
	
	public String getWidth()
	{
		return metaValues.get("width");
	}
	
	public void setWidth(String width) 
	{
		metaValues.put("width", width);
	}
	
	public String getZipCode() 
	{
		return metaValues.get("zip");
	}
	
	public void setZipCode(String zipCode) 
	{
		// The stored key is "zip", not "zipCode", so code reading the table directly must use
		// "zip".
		metaValues.put("zip", zipCode);
	}

	public Hashtable<String, String> getMetaValues() 
	{
		// Returns the live table, not a copy, so a caller's changes show up in the getters.
		return metaValues;
	}

	public void setMetaValues(Hashtable<String, String> metaValues) 
	{
		// Replaces the table wholesale, so values set earlier are dropped. Later setter calls then
		// write into the caller's table.
		this.metaValues = metaValues;
	}
	
}
