/*
 * Shared helpers for HTML mail fragments. They hold property key names and sort codes, build
 * DataSource and Filter objects from named entries of a MailFileUtil by reflection, and wrap a
 * title and body into a styled div. Data sources and filters follow the same path. A "dataSource."
 * or "filter." key gives a class name, and the class is built with its no-argument constructor and
 * named. It then receives every property whose key starts with that name and a dot. The methods
 * are static and keep no state.
 */
package com.cyvolio.sendMail.entity;

import com.cyvolio.sendMail.common.MailFileUtil;
import com.cyvolio.sendMail.core.CommonHTMLTLD;
import com.cyvolio.sendMail.core.DataSource;
import com.cyvolio.sendMail.core.Filter;
import com.cyvolio.sendMail.exception.HTMLInitError;
import com.yq.tool.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TLDConfiguration {
	
	public static final String STYLE_FORMAT = "style.";
	
	public static final int ASC = 0;
	public static final int DESC = 1;
	public static final String ASC_STRING = "asc";
	public static final String DESC_STRING = "desc";
	
	//HTML标签属性
	public static final String PARENT = "parent";
	public static final String FILTER = "filter";
	public static final String PUBLIC_FILTER_FORMAT = "filter.";
	public static final String DATASOURCE = "dataSource";
	public static final String PUBLIC_DATASOURCE_FORMAT = "dataSource.";
	public static final String SCRIPTFILE = "scriptFile";
	public static final String CSSFile = "cssFile";
	public static final String TITLE = "title";
	public static final String BACKGROUNDCOLOR = "background-color";
	public static final String SORTBY = "sortby";
	
	public static final String DEFAULT_TLD_TR_COLOR = "white";
	
	/**
	 * Only a case-insensitive "desc" yields DESC. Null, empty or any other text gives ASC, so
	 * "Desc" gives 1 and "descending" gives 0.
	 */
	public static int getSortType(String sortType){
		if(!Util.isEmpty(sortType) && sortType.toLowerCase().equals(DESC_STRING)){
			return DESC;
		}else{
			return ASC;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static DataSource initDataSources(MailFileUtil fileUtil,String dataSourceName) throws HTMLInitError{
		// The value under "dataSource.<name>" must be a fully qualified class name. An absent or
		// empty entry ends here with HTMLInitError.
		String dataSource = fileUtil.get(PUBLIC_DATASOURCE_FORMAT+dataSourceName);
		if(Util.isEmpty(dataSource)) throw new HTMLInitError("配置文件中不存在指定的数据源！");
		Class<DataSource> clazz ;
		DataSource dataSourceInstance = null;
		try {
			// Failures to load or instantiate the class are both wrapped in HTMLInitError.
			clazz = (Class<DataSource>) Class.forName(dataSource);
		} catch (ClassNotFoundException e) {
			throw new HTMLInitError(e);
		}
		try {
			dataSourceInstance = clazz.newInstance();
		} catch (Exception e) {
			throw new HTMLInitError(e);
		}
		dataSourceInstance.setDataSourceName(dataSourceName);
		// Settings are keyed by the bare name, without the "dataSource." prefix. For name "db",
		// key "db.url" reaches set("url", ...) and "db.pool.max" reaches set("pool.max", ...).
		String startWith = dataSourceName+".";
		Map<String,String> properties = getAllPropertiesStartWith(fileUtil,startWith);
		for (String key: properties.keySet()){
			dataSourceInstance.set(key.substring(startWith.length()), properties.get(key));
		}
		dataSourceInstance.init();
		return dataSourceInstance;
	}
	
	public static boolean containsDataSources(MailFileUtil fileUtil,String dataSourceName){
		String dataSource = fileUtil.get(PUBLIC_DATASOURCE_FORMAT+dataSourceName);
		return Util.isNotEmpty(dataSource);
	}
	
	/**
	 * Scans every key of fileUtil, and the result is a HashMap, so iteration order is unspecified.
	 * An empty prefix matches every key.
	 */
	public static Map<String,String> getAllPropertiesStartWith(MailFileUtil fileUtil,String startWith){
		Map<String,String> map = new HashMap<String,String>();
		for (Object keyObject : fileUtil.keySet()){
			String key = keyObject.toString();
			if (key.startsWith(startWith)) {
				map.put(key, fileUtil.get(key));
			}
		}
		return map ;
	}
	
	@SuppressWarnings("unchecked")
	public static Filter initFilter(MailFileUtil fileUtil,String filterName) throws HTMLInitError{
		// Uses the same lookup as data sources, under "filter.<name>", and raises the same errors.
		String filter = fileUtil.get(PUBLIC_FILTER_FORMAT+filterName);
		if(Util.isEmpty(filter)) throw new HTMLInitError("配置文件中不存在指定的过滤规则！");
		Class<Filter> clazz ;
		Filter filterInstance = null;
		try {
			clazz = (Class<Filter>) Class.forName(filter);
		} catch (ClassNotFoundException e) {
			throw new HTMLInitError(e);
		}
		try {
			filterInstance = clazz.newInstance();
		} catch (Exception e) {
			throw new HTMLInitError(e);
		}
		filterInstance.setFilterName(filterName);
		// Prefixes are stripped as for data sources. The filter is returned once its properties
		// are set, with no init call.
		String startWith = filterName+".";
		Map<String,String> properties = getAllPropertiesStartWith(fileUtil,startWith);
		for (String key: properties.keySet()){
			filterInstance.set(key.substring(startWith.length()), properties.get(key));
		}
		return filterInstance;
	}
	public static boolean containsFilter(MailFileUtil fileUtil,String filterName){
		String filter = fileUtil.get(PUBLIC_FILTER_FORMAT+filterName);
		return Util.isNotEmpty(filter);
	}
	
	/**
	 * 从 css的div标签中继承样式，并添加div body之后返回
	 */
	public static StringBuffer getTldDefaultStyleDiv(CommonHTMLTLD htmltld,String content,ColorType colorType){
		
		Object value = htmltld.getProperty(TITLE);
		if(value != null && Util.isNotEmpty(value.toString())){
			return getTldDefaultStyleDiv(value.toString(), content, colorType);
		}else{
			return getTldDefaultStyleDiv(htmltld.getTldEntity().getTitle(), content, colorType);
		}
		
	}
	public enum ColorType{
		color1,color2,color3,color4,color5,color6;
		/**
		 * Matches the constant names exactly and case-sensitively. Unknown text or null gives null
		 * instead of an exception.
		 */
		public static ColorType getColorType(String colorType){
			if(color1.toString().equals(colorType)){
				return color1;
			}else if(color2.toString().equals(colorType)){
				return color2;
			}else if(color3.toString().equals(colorType)){
				return color3;
			}else if(color4.toString().equals(colorType)){
				return color4;
			}else if(color5.toString().equals(colorType)){
				return color5;
			}else if(color6.toString().equals(colorType)){
				return color6;
			}else{
				return null;
			}
		}
	}
	public static StringBuffer getTldDefaultStyleDiv(String title,String content,ColorType colorType){
		long now = 0;
		// colorType must be non-null, because its name becomes the second CSS class, as in
		// class='sharp color2'.
		StringBuffer tld = new StringBuffer("<div class='sharp ").append(colorType.toString()).append("'><b class='b1'></b><b class='b2'></b><b class='b3'></b><b class='b4'></b><div class='content'>");
		if(Util.isNotEmpty(title)){
			// The id links the clickable heading to its body. With a time of 1000 ms and a hash of
			// 5, the heading calls showOrhidden("id1005") and the body gets id='id1005'. Epoch
			// milliseconds exceed any int hash, so now is positive whenever a title was written.
			now = new Date().getTime() + title.hashCode();
			tld.append("<div class='h3' onclick='showOrhidden(\"id").append(now).append("\")'>").append(title).append("</div>");
		}
		if (Util.isNotEmpty(content)){
			// now stays 0 without a title, so the body then gets no id. Empty content omits the
			// body div entirely.
			if(now>0){
				tld.append("<div id='id").append(now).append("'>");
			}else{
				tld.append("<div>");
			}
			tld.append(content).append("</div>");
		}
		tld.append("</div><b class='b5'></b><b class='b6'></b><b class='b7'></b><b class='b8'></b></div>");
		return tld; 
	}
	
}
