/*
 * Command-line entry that decodes an encrypted password and prints it to standard output with no
 * trailing newline. The first argument picks the method ("1" for 3DES, "2" for Base64), and the
 * second is the encoded text, which is passed to EncipherAndDecipherUtils.
 */
package cn.com.drabevia.afa.pwd.decipher;

import cn.com.drabevia.afa.util.EncipherAndDecipherUtils;

/**
 * 
 * 解密并输出密码
 */
public class PasswordDecipher {
	private static final String DES3_DECIPHER = "1";
	private static final String BASE64_DECIPHER = "2";
	
	public static void main(String[] args){
		if(args!=null && args.length >=2){
			String passwd = args[1];
			if(passwd.length()==0){
				System.out.print("");
			}
			// The mode is trimmed, so " 1 " still selects 3DES, while any other value ends in
			// IllegalArgumentException.
			String decipher = args[0].trim();
			if(DES3_DECIPHER.equals(decipher)){
				System.out.print(decode3Des(passwd));
			}else if(BASE64_DECIPHER.equals(decipher)){
				System.out.print(decodeBase64(passwd));
			}else{
				throw new IllegalArgumentException("Please choose the right decipher way");
			}
		}else{
			throw new IllegalArgumentException("Please input the decipher way and encrypted password!");
		}
	}
	private static String decode3Des(String passwd){
		return EncipherAndDecipherUtils.decode3Des(passwd);
	}
	private static String decodeBase64(String passwd){
		return EncipherAndDecipherUtils.decodeBase64(passwd);
	}
}
