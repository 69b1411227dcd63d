/*
 * Has two independent halves. The pack methods append name:value, entries to one builder, and
 * getData drops the final comma, giving the key:value,... shape that NatpClient.checkArgs parses.
 * The unpack methods instead search parallel key and value lists, which must be supplied through
 * the setters before any unpack call.
 */
package cn.com.drabevia.afa.natpClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 类用途：Natp报文解析
 * @类名：NatpPackage
 */
public class NatpPackage {
	
	private final StringBuilder data = new StringBuilder();
	private List<String> keyList;
	private List<String> valueList;

	//打包字段,单个字段打包
	public void pack(String fieldName, String value)throws Exception {
		if(fieldName==null || value==null)
			throw new Exception("打包数据不能为null");

			data.append(fieldName).append(":").append(value)
					.append(",");
	}
	
	//打包字段，多个相同字段打包
	public void pack(String fieldName, List<String> list)throws Exception {
		if(fieldName==null || list.size()==0)
			throw new Exception("打包数据不能为null");
		for(String value:list){
			data.append(fieldName).append(":").append(value)
			.append(",");
		}
	}
	
	//打包字段，list打包
	public void pack(List<String> fieldNames, List<String> values)throws Exception {
		if(fieldNames==null || values==null)
			throw new Exception("打包数据不能为null");
		if(fieldNames.size()!=values.size())
			throw new Exception("字段数量不匹配");
		for (int i=0;i<fieldNames.size();i++){
			data.append(fieldNames.get(i)).append(":").append(values.get(i))
			.append(",");
		}
	}

	//解析单个字段
	public String unpack(String fieldName,int iPos)throws Exception {
		// Returns the value at the iPos-th match of fieldName, counting from zero; with keys
		// a,b,a, unpack("a",1) stops at i=2. Fewer matches, or a negative iPos, leave i at the
		// list size and give null.
		String returnVal;
		int count=0;
		if(fieldName==null)
			throw new Exception("字段名称不能为null");
		int i=0;
		while (i<keyList.size() ){
			if(fieldName.equals(keyList.get(i))){
				if (count==iPos)break;
				count++;
			}
			i++;
		}
		if(i==keyList.size())
		{
			returnVal=null;
		}
		else
		{
			returnVal=valueList.get(i);
			
		}
		return returnVal;
		
	}
	
	//解析字段,返回list
	
	public List<String> unpack(String fieldName)throws Exception {
		if(fieldName==null)
			throw new Exception("字段名称不能为null");
		// Collects every value whose key equals fieldName, in list order; no match gives an empty
		// list.
		List<String> findList = new ArrayList<String>();
		for (int i=0;i<keyList.size();i++){
			if(fieldName.equals(keyList.get(i)))
				findList.add(valueList.get(i));
		}
		
		return findList;
		
	}
	
	public void setKeyList(List<String> keyList) {
		this.keyList = keyList;
	}

	public void setValueList(List<String> valueList) {
		this.valueList = valueList;
	}

	public String getData() {
		// An empty builder gives an empty string; otherwise a:1,b:2, becomes a:1,b:2.
		if (data.length() == 0)
			return data.toString();
		else
			return data.substring(0,data.length() - 1);
	}
	

}
