/*
 * A tag made of child CommonHTMLTLD tags named in its "tlds" key. initBasicTld instantiates the
 * children from that comma list. addBasicTld records another MutilHTMLTLDEntity as a parent and
 * appends fresh copies of that parent's children. getCloneHTMLTLD rebuilds this entity's children
 * and, recursively, those of each recorded parent, so each call returns new instances.
 */
package com.cyvolio.sendMail.entity;

import com.cyvolio.sendMail.core.CommonHTMLTLD;
import com.cyvolio.sendMail.core.HTMLTLD;
import com.cyvolio.sendMail.exception.HTMLException;
import com.cyvolio.sendMail.exception.HTMLInitError;
import com.yq.tool.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 由多个子HTML标签组成的HTML标签，必须使用tlds来指定自己的子标签，所有子标签必须为CommonHTMLTLD的子类
 */
public class MutilHTMLTLDEntity extends TldEntity {
	private List<CommonHTMLTLD> tlds;  //保存的是CommonHTMLTLD子标签的实例，而非MutilHTMLTLDEntity
	private List<MutilHTMLTLDEntity> parentTlds = new ArrayList<MutilHTMLTLDEntity>();
	private String tldStrs;
	

	public MutilHTMLTLDEntity(String file) {
		super(file);
	}
	
	public static class Configuration{
		public static final String TLDS = "tlds";
		public static final String MUTIL_TITLE = "mutil_title";  //子标签的标题名称
		public static final String MUTIL_RANK_NUMBER = "mutil_rank";  //子标签在同级中的排序
		/**
		 * Placeholder text and matching escaped regex for a child's title.
		 */
		public static final String MUTIL_TITLE_FORMAT = "${"+MUTIL_TITLE+"}";  
		public static final String MUTIL_TITLE_REGEX = "\\$\\{"+MUTIL_TITLE+"\\}";
	}

	@Override
	protected void initBasicTld() throws HTMLInitError {
		tldStrs = mytld.get(Configuration.TLDS);
		if(Util.isEmpty(tldStrs)){
			throw new HTMLInitError("初始化MutilHTMLTLDEntity失败！原因：没有指定tlds!");
		}else{
			// Children already added from parents stay first, and this entity's own children are
			// appended after them.
			if(Util.isEmpty(tlds)){
				tlds = initHTMLTLD();
			}else{
				tlds.addAll(initHTMLTLD());
			}
		}
	}

	@Override
	protected void addBasicTld(TldEntity tldEntity) {
		MutilHTMLTLDEntity tld = (MutilHTMLTLDEntity)tldEntity;
		parentTlds.add(tld);
		if(Util.isNotEmpty(tld.getTlds())){
			try {
				if(Util.isEmpty(tlds)){
					// Copies are used so parent and child never share tag instances. A load
					// failure is logged and rethrown unchecked because this override declares no
					// checked exception.
					tlds = tld.getCloneHTMLTLD();
				}else{
					tlds.addAll(tld.getCloneHTMLTLD());
				}
			} catch (HTMLInitError e) {
				LOG.error(e);
				throw new HTMLException(e);
			}
		}
	}

	@Override
	protected boolean equalsToBasicTld(String key) {
		if(Configuration.TLDS.equals(key)){
			return true;
		}
		return false;
	}
	
	/**
	 * 获取最新的tld，每次都重新创建tld对象，包括父标签的tld
	 * @return
	 * @throws HTMLInitError
	 */
	public List<CommonHTMLTLD> getCloneHTMLTLD() throws HTMLInitError{
		// Each parent must already have tldStrs set, or initHTMLTLD fails on split.
		List<CommonHTMLTLD> tlds = initHTMLTLD();
		if(tlds == null) tlds = new ArrayList<>();
		if(Util.isNotEmpty(parentTlds)){
			for(MutilHTMLTLDEntity tldEntity : parentTlds){
				tlds.addAll(tldEntity.getCloneHTMLTLD());
			}
		}
		return tlds;
	}
	
	/**
	 * 初始化tld
	 * @return
	 * @throws HTMLInitError 
	 */
	@SuppressWarnings("unchecked")
	private List<CommonHTMLTLD> initHTMLTLD() throws HTMLInitError{
		String tldsStrs[] = tldStrs.split(",");
		List<CommonHTMLTLD> tlds = new ArrayList<>();
		for(String t : tldsStrs){
			Exception error = null;
			HTMLTLD tld = null;
			// Resolution mirrors EmailEntity.init: dotted names are tried as classes first, then
			// public tags.
			if(t.indexOf(".") > 0){
				try {
					Class<CommonHTMLTLD> clazz = (Class<CommonHTMLTLD>) Class.forName(t);
					tld = clazz.newInstance();
				} catch (ClassNotFoundException e) {
					error = e;
				} catch (InstantiationException e) {
					error = e;
				} catch (IllegalAccessException e) {
					error = e;
				}
			}
			if(tld == null){
				tld = com.cyvolio.sendMail.common.Configuration.getPublicTld(t);
				if(tld == null){
					if(error!=null){
						throw new HTMLInitError(error);
					}else{
						throw new HTMLInitError("不能完成HTML标签" + t + "的初始化！可能原因：提供的tlds子HMTL标签不是CommonHTMLTLD的子类！");
					}
				}
			}
			// The cast throws ClassCastException when the resolved tag is not a CommonHTMLTLD,
			// because the generic cast of the loaded class is unchecked.
			tlds.add((CommonHTMLTLD)tld);
		}
		return tlds;
	}

	public List<CommonHTMLTLD> getTlds() {
		return tlds;
	}

	public void setTlds(List<CommonHTMLTLD> tlds) {
		this.tlds = tlds;
	}
	
	
}
