/*
 * Renders one div tag. The header carries the entity's properties, with keys starting "style."
 * joined into a single inline style attribute, and the body comes from the entity's content filled
 * from the first row's map. handler builds the header, prepares the map, appends content and
 * closing tag, empties the row list and wraps the result through
 * TLDConfiguration.getTldDefaultStyleDiv with the entity's background colour.
 */
package com.cyvolio.sendMail.core;

import com.cyvolio.sendMail.entity.DivEntity;
import com.cyvolio.sendMail.entity.TLDConfiguration;
import com.cyvolio.sendMail.entity.TldEntity;
import com.cyvolio.sendMail.exception.HTMLInitError;
import com.yq.tool.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DIV extends CommonHTMLTLD {
	protected DivEntity divEntity;

	@Override
	public void initTldEntity() throws HTMLInitError {
		// Built from the path given through setFile; CommonHTMLTLD.init calls this before it reads
		// the entity.
		divEntity = new DivEntity(this.getFile());
		divEntity.init();
	}

	protected Map<String, Object> getPutMap(List<Tr> trs) throws Exception {
		// Only the first row is used, so the list must not be empty. Its record colour goes under
		// tld_tr_color, with empty or white replaced by black.
		Tr tr = trs.get(0);
		Map<String, Object> map = tr.toMap();
		String color = tr.getRecordColor();
		if (Util.isEmpty(color) || color.equals("white"))
			color = "black";
		map.put("tld_tr_color", color);

		return map;
	}

	private StringBuffer getDivHeader() {
		StringBuffer div = new StringBuffer("<div");
		if (divEntity.keySet().size() > 0) {
			StringBuffer style = new StringBuffer(" style='");
			for (String key : divEntity.keySet()) {
				// For example, keys style.width=100px and id=box give <div id='box'
				// style='width:100px; '>. With keys but none prefixed "style.", an empty style=''
				// is still added.
				if (key.indexOf("style.") == 0) {
					style.append(key.substring("style.".length())).append(":").append(divEntity.getProperties(key))
							.append("; ");
				} else {
					div.append(" ").append(key).append("='").append(divEntity.getProperties(key)).append("'");
				}
			}
			style.append("'");
			div.append(style);
		}
		div.append(">");
		return div;
	}

	private void setDivTail(StringBuffer div) {
		div.append("</div>");
	}

	@Override
	public final String handler(List<Tr> list) throws Exception {
		StringBuffer div = getDivHeader();
		Map<String, Object> map = null;
		if(Util.isEmpty(list)){
			map = new HashMap<String,Object>();
		}else{
			map = getPutMap(list);
		}
		LOG.debug("map>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+map);
		// Repeated here because an empty list skips getPutMap and leaves the colour unset.
		Object color = map.get("tld_tr_color");
		if (Util.isEmpty(color) || color.equals("white"))
			color = "black";
		map.put("tld_tr_color", color);

		String divContent = divEntity.getHTMLContent(map);
		LOG.debug("divContent>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+divContent);
		div.append(divContent);
		setDivTail(div);
		// The caller's list is emptied after rendering.
		list.clear();

		return TLDConfiguration.getTldDefaultStyleDiv(this, div.toString(),divEntity.getBackgroundColor()).toString();
	}

	@Override
	public String uploadScriptFile() {
		return divEntity.getScriptFile();
	}

	@Override
	public String uploadCSSFile() {
		return divEntity.getCssFile();
	}

	@Override
	public TldEntity getTldEntity() {
		return divEntity;
	}

}
