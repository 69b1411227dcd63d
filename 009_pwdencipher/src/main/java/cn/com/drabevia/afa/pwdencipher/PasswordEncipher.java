package cn.com.drabevia.afa.pwdencipher;

import cn.com.drabevia.afa.util.Base64;

/**
 * password encipher<br>
 *     将明码以 Base64 编码后输出<br>
 *     java -jar password-encipher.jar password
 * 
 */
public class PasswordEncipher {

	/**
	 * 
	 * @param args 第一个参数为明码
	 */
	public static void main(String[] args) {
		if(args.length != 1){
			System.out.println("IllegalArgumentException -- Usage: java -jar password-encipher.jar password");
		}else{
			System.out.println("Ciphertext: \"" + new Base64().encode(args[0]) + "\"");
		}
	}
}
