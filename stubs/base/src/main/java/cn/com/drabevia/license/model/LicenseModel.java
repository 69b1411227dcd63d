/*
 * Stand-in for the maker's licence library: the licence contents. The stand-in reader never
 * hands one out, so this is only the shape its callers read.
 */
package cn.com.drabevia.license.model;

public interface LicenseModel {
	String getValue(String key);
	String getExpirationDate();
	String getCustomer();
	String getLicenseType();
	String getProductID();
	String getProductName();
	String getIssuingDate();
	String getCopyrightNotice();
}
