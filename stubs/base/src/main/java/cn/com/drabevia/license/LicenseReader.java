/*
 * Stand-in for the maker's licence library, which is not in this repository.
 * It always refuses: no licence can be read, so every caller gets a LicenseException.
 */
package cn.com.drabevia.license;

import cn.com.drabevia.license.exception.LicenseException;
import cn.com.drabevia.license.model.LicenseModel;

public class LicenseReader {
	public static LicenseModel getLicenseModel(String filePath, String productId, boolean verbose) throws LicenseException {
		throw new LicenseException("No valid license for product " + productId + " (" + filePath + "): the licence library is a stand-in that refuses every licence");
	}
}
