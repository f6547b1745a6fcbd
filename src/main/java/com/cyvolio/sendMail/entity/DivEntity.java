/*
 * Holds an HTML fragment with ${name} placeholders and fills them in from a value map.
 * initBasicTld reads divContent from the tag configuration, rejects it when empty, and scans it
 * once into two parallel lists: the bare names and matching escaped regex patterns. getHTMLContent
 * walks both lists by index to replace each placeholder, colouring values when a non-default row
 * colour is given. addBasicTld takes the content of another DivEntity only when this one has none.
 */
package com.cyvolio.sendMail.entity;

import com.cyvolio.sendMail.exception.HTMLInitError;
import com.yq.tool.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class DivEntity extends TldEntity {
	private String divContent;  //div内容
	/**
	 * Parallel lists: fields holds bare placeholder names and contentFields holds the regex for
	 * the same name at the same index.
	 */
	private List<String> fields = new ArrayList<>();
	private List<String> contentFields = new ArrayList<>();
	
	public String getDivContent(){
		return this.divContent;
	}
	
	@Override
	public TLDConfiguration.ColorType getBackgroundColor() {
		// Falls back to color2 when the inherited background colour is null.
		return super.getBackgroundColor()==null?Configuration.BACKGROUNDCOLOR_DEFAULT:super.getBackgroundColor();
	}

	public String getHTMLContent(Map<String, Object> map){
		String divContent = this.divContent;
		// The map must contain tld_tr_color, since calling toString on a missing entry throws
		// NullPointerException.
		String color = map.get(Configuration.TLD_TR_COLOR).toString();
		for(int i=0;i<fields.size();i++){
			Object value = map.get(fields.get(i));
			if(value == null) value = " 不存在 ";
			if(!color.equals(Configuration.DEFAULT_TLD_TR_COLOR)){  //默认值以外的颜色才进行染色
				value = "<font color='"+color+"'>"+value+"</font>";
			}
			// quoteReplacement keeps '$' and '\' in values literal, and replaceAll replaces every
			// occurrence. With "a ${x} b" and x=5 the result is "a 5 b" when the colour is black,
			// and "a <font color='red'>5</font> b" when it is red; a repeated name is already
			// fully replaced on its first pass.
			divContent = divContent.replaceAll(contentFields.get(i), Matcher.quoteReplacement(value.toString()));  //替换原${***}
		}
		return divContent;
	}
	
	public void setDivContent(String divContent){
		this.divContent = divContent;
	}

	public DivEntity(String file) {
		super(file);
	}

	public static class Configuration {
		public static final String DIVCONTENT = "divContent";
		public static final TLDConfiguration.ColorType BACKGROUNDCOLOR_DEFAULT = TLDConfiguration.ColorType.color2;
		public static final String DEFAULT_TLD_TR_COLOR = "black";
		public static final String TLD_TR_COLOR = "tld_tr_color";
	}
	
	@Override
	protected void initBasicTld() throws HTMLInitError {
		divContent = mytld.get(Configuration.DIVCONTENT);
		if(Util.isEmpty(divContent)){
			throw new HTMLInitError("DIV配置文件" + file + "错误：没有设置DIV内容(divContent)!");
		}
		char strs[] = divContent.toCharArray();
		StringBuffer field = new StringBuffer();
		boolean begin = false;
		for(int i=0;i<strs.length;i++){
			// '{' opens a name only when the previous char is '$', and a partial name is
			// discarded. For "${a}" this yields field "a" and pattern "\$\{a\}".
			if(strs[i] == '{' && i>0 && strs[i-1]=='$'){
				if(field.length() > 0) field.setLength(0);
				begin = true;
			}else if(strs[i] == '}'){
				if(field.length() > 0){
					fields.add(field.toString());
					contentFields.add("\\$\\{"+field+"\\}");
				}
				field.setLength(0);
				begin = false;
			}else if(begin){
				field.append(strs[i]); 
			}
		}	
	}

	@Override
	protected void addBasicTld(TldEntity tldEntity) {
		DivEntity divEntity = (DivEntity) tldEntity;
		// Inherits content only when this entity has none of its own.
		if(Util.isEmpty(divContent) && Util.isNotEmpty(divEntity.getDivContent())){
			divContent = divEntity.getDivContent();
		}
	}

	@Override
	protected boolean equalsToBasicTld(String key) {
		return Configuration.DIVCONTENT.equals(key);
	}
}
