/*
 * Renders one grouped report through several child fragments. initTldEntity loads the child list
 * from the file-backed MutilHTMLTLDEntity, hands each child the static properties and initialises
 * it. handler then splits incoming rows by their mutil_title value, orders the groups by rank, and
 * has every child render every group in that order, optionally rewriting the child's title per
 * group. Child errors and warnings are folded into this object's own lists.
 */
package com.cyvolio.sendMail.core;

import com.cyvolio.sendMail.entity.MutilHTMLTLDEntity;
import com.cyvolio.sendMail.entity.TldEntity;
import com.cyvolio.sendMail.exception.HTMLInitError;
import com.yq.tool.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MutilHTMLTLD extends CommonHTMLTLD
{
    private MutilHTMLTLDEntity mutilTldEntity;
    private List<CommonHTMLTLD> tlds;
    
    @Override
    public String uploadCSSFile()
    {
        return mutilTldEntity.getCssFile();
    }

    @Override
    public String uploadScriptFile()
    {
        return mutilTldEntity.getScriptFile();
    }
    
    @Override
    protected void initTldEntity() throws HTMLInitError
    {
        // This is where tlds is filled; handler iterates it, so initialisation must come first.
        this.mutilTldEntity = new MutilHTMLTLDEntity(getFile());
        this.mutilTldEntity.init();
        this.tlds = this.mutilTldEntity.getTlds();
        for (HTMLTLD tld : this.tlds)
        {
            for (String key : this.staticProps.keySet())// 将静态属性赋给子TLD
            {
                Object value = this.staticProps.get(key);
                if (value != null)
                    tld.set(key, value);
            }
            // The first child whose init fails stops initialisation of the rest, with the cause
            // wrapped in HTMLInitError.
            try 
            {
                tld.init();
            }
            catch (Exception e) 
            {
                throw new HTMLInitError(e);
            }
        }
    }

    @Override
    public TldEntity getTldEntity()
    {
        return this.mutilTldEntity;
    }

    @Override
    protected String handler(List<Tr> trs) throws Exception
    {
        //以下为对trs分类操作
        Map<String,List<Tr>> records = new HashMap<String,List<Tr>>();
        Map<String,Integer> ranks_titles = new HashMap<String,Integer>();
        List<Entry> ranks = new ArrayList<Entry>();
        //这里按标题分类trs，顺便生成标题组装ranks
        for (Tr tr : trs)
        {
            Map<String,Object> map = tr.toMap();
            Object mutil_title = map.get("mutil_title");
            // A mutil_rank value must be an Integer or the cast throws ClassCastException.
            // Example: rows (A, no rank) then (A, 5) give A rank 5; rows (A, 5) then (A, no rank)
            // keep 5.
            Object rank = map.get("mutil_rank");
            // Rows without mutil_title fall into the group keyed by the empty string.
            String title = mutil_title==null ? "" : mutil_title.toString();
            //rank不为空时覆盖，为空时仅在首次出现该title时以其hashCode作为rank
            if (Util.isNotEmpty(rank) || !ranks_titles.containsKey(title))
                ranks_titles.put(title, Util.isEmpty(rank) ? title.hashCode() : 
                    ((Integer)rank).intValue()) ;
            
            // Groups keep rows in input order; sortList reorders each one just before rendering.
            List<Tr> ts = records.get(title);
            if (ts==null)
            {
                ts = new ArrayList<Tr>();
                records.put(title, ts);
            }
            ts.add(tr);
        }
        for (String title : ranks_titles.keySet())
        {
            ranks.add(new Entry(title,ranks_titles.get(title)));
        }
        // Groups sort ascending by rank; equal ranks compare as 0, so their relative order follows
        // HashMap iteration.
        Collections.sort(ranks);
        LOG.debug("获取多TLD标签的分配规则和排序rank为："+ranks);
        
        String title = this.mutilTldEntity.getTitle();
        boolean isUseTitle = false;//主TLD title 是否使用含关键值${mutil_title}，即若使用则动态设置子TLD的title值
        // Example: a title 'Sales ${mutil_title}' renders the group East with the child title
        // 'Sales East'.
        if (Util.isNotEmpty(title) && title.indexOf("${mutil_title}")>=0)
            isUseTitle=true;
        StringBuffer tld = new StringBuffer();
        // Output is child-major: with children c1, c2 and groups A, B the result is c1(A) c1(B)
        // c2(A) c2(B).
        for (CommonHTMLTLD htmltld : this.tlds)
        {
            // Dynamic properties are applied once per child, so when isUseTitle is true the
            // per-group title set below replaces any title among them.
            for (String key : this.dynamicProps.keySet())// 首先将动态set属性赋给子TLD
            {
                htmltld.set(key, this.dynamicProps.get(key));
            }
            
            for (Entry rank : ranks)
            {
                String key = rank.getKey();
                List<Tr> list = records.get(key);
                if (Util.isEmpty(list)) {continue;}
                
                if (isUseTitle)
                    htmltld.set("title",title.replace("${mutil_title}", key));//设置子TLD的title
                
                LOG.debug("子TLD标签" + htmltld.HTMLTLDName + "开始生成HTML内容！");
                // Each group gets its own before, handler and after cycle on the same child
                // instance.
                htmltld.before();

                LOG.debug("子TLD标签" + htmltld.HTMLTLDName + "进入排序！");
                sortList(list); // 排序
                LOG.debug("子TLD标签" + htmltld.HTMLTLDName + "完成排序！");

                if (LOG.isDebugEnabled())
                    LOG.debug("这里给出要生成HTML内容的Tr集合："+list);
                
                String content = htmltld.handler(list);
                if (LOG.isDebugEnabled())
                    LOG.debug("这里给出子TLD标签" + htmltld.HTMLTLDName + "生成的HTML内容："+content);
                
                tld.append(content);

                addErrors(htmltld.getErrors());
                addWarns(htmltld.getWarns());
                htmltld.after();
                
                LOG.debug("子TLD标签" + htmltld.HTMLTLDName + "处理完毕！");
            }
        }
        return tld.toString();
    }

    static class Entry implements Comparable<Entry>
    {
        private String key;
        private Integer value;
        
        public Entry(String key,Integer value)
        {
            this.key=key;
            this.value=value;
        }
        
        public String getKey()
        {
            return key;
        }

        public void setKey(String key)
        {
            this.key = key;
        }

        public Integer getValue()
        {
            return value;
        }

        public void setValue(Integer value)
        {
            this.value = value;
        }
        /**
         * A null entry is never bigger and a non-null one beats null; the values themselves are
         * unboxed, so a null value throws NullPointerException.
         */
        public static boolean bigger(Entry e1, Entry e2)
        {
            if (e1 == null && e2 == e1)
                return false;
            if (e1 == null)
                return false;
            if (e2 == null)
                return true;
            return e1.value > e2.value;
        }
        
        @Override
        public int compareTo(Entry o)
        {
            // A null argument sorts before this entry.
            if (o==null)
                return 1;
            return bigger(this, o) ? 1 : bigger(o, this) ? -1 : 0;
        }
        @Override
        public String toString()
        {
            return key+"="+value;
        }
    }
}
