/*
 * A payment row for the report tables: string-typed fields with accessors, a uid=ptime key
 * identifying the row, and a highlight colour. getRecordColor returns the explicit colour when one
 * is set and otherwise highlights large first payments. toString lists every field except
 * recordColor.
 */
package com.cyvolio.sendMail.core;

import com.yq.tool.util.Util;

public class PayEntityTr extends EntityTr
{
    protected String uid;
    protected String ptime;
    /**
     * Kept as text; getRecordColor parses it with Double.parseDouble, so a non-numeric value there
     * throws NumberFormatException.
     */
    protected String amount;
    protected String game;
    /**
     * Only rows with this flag set can receive the automatic highlight.
     */
    protected boolean isNewPay;
    protected String amount_count;
    protected String jinzuanExpireDate;
    protected String firstLogin;
    protected String firstPay;
    protected String lastPay;
    protected String viplevel;
    protected String exclusiver;
    protected String lastCaller;
    protected String lastCallTime;
    protected String advPlat;
    /**
     * Explicit colour; only when Util.isEmpty reports it empty may getRecordColor substitute the
     * highlight.
     */
    private String recordColor;
    
    public String getUid()
    {
        return uid;
    }
    public void setUid(String uid)
    {
        this.uid = uid;
    }
    public String getPtime()
    {
        return ptime;
    }
    public void setPtime(String ptime)
    {
        this.ptime = ptime;
    }
    public String getAmount()
    {
        return amount;
    }
    public void setAmount(String amount)
    {
        this.amount = amount;
    }
    public String getGame()
    {
        return game;
    }
    public void setGame(String game)
    {
        this.game = game;
    }
    public boolean isNewPay()
    {
        return isNewPay;
    }
    public void setNewPay(boolean isNewPay)
    {
        this.isNewPay = isNewPay;
    }
    public String getAmount_count()
    {
        return amount_count;
    }
    public void setAmount_count(String amount_count)
    {
        this.amount_count = amount_count;
    }
    public String getJinzuanExpireDate()
    {
        return jinzuanExpireDate;
    }
    public void setJinzuanExpireDate(String jinzuanExpireDate)
    {
        this.jinzuanExpireDate = jinzuanExpireDate;
    }
    public String getFirstLogin()
    {
        return firstLogin;
    }
    public void setFirstLogin(String firstLogin)
    {
        this.firstLogin = firstLogin;
    }
    public String getFirstPay()
    {
        return firstPay;
    }
    public void setFirstPay(String firstPay)
    {
        this.firstPay = firstPay;
    }
    public String getLastPay()
    {
        return lastPay;
    }
    public void setLastPay(String lastPay)
    {
        this.lastPay = lastPay;
    }
    public String getViplevel()
    {
        return viplevel;
    }
    public void setViplevel(String viplevel)
    {
        this.viplevel = viplevel;
    }
    public String getExclusiver()
    {
        return exclusiver;
    }
    public void setExclusiver(String exclusiver)
    {
        this.exclusiver = exclusiver;
    }
    public String getLastCaller()
    {
        return lastCaller;
    }
    public void setLastCaller(String lastCaller)
    {
        this.lastCaller = lastCaller;
    }
    public String getLastCallTime()
    {
        return lastCallTime;
    }
    public void setLastCallTime(String lastCallTime)
    {
        this.lastCallTime = lastCallTime;
    }
    public String getAdvPlat()
    {
        return advPlat;
    }
    public void setAdvPlat(String advPlat)
    {
        this.advPlat = advPlat;
    }
    
    @Override
    public String toString()
    {
        return "PayEntityTr [uid=" + uid + ", ptime=" + ptime + ", amount="
                + amount + ", game=" + game + ", isNewPay=" + isNewPay
                + ", amount_count=" + amount_count + ", jinzuanExpireDate="
                + jinzuanExpireDate + ", firstLogin=" + firstLogin
                + ", firstPay=" + firstPay + ", lastPay=" + lastPay
                + ", viplevel=" + viplevel + ", exclusiver=" + exclusiver
                + ", lastCaller=" + lastCaller + ", lastCallTime="
                + lastCallTime + ", advPlat=" + advPlat + "]";
    }
    @Override
    public String getKeyCols()
    {
        // The key joins uid and ptime with '=', e.g. uid u1 and ptime t1 give u1=t1; a null field
        // appears as the text null.
        return uid+"="+ptime;
    }
    
    public void setRecordColor(String recordColor)
    {
        this.recordColor = recordColor;
    }
    
    @Override
    public String getRecordColor()
    {
        // The explicit colour wins. Example: no colour, isNewPay true and amount 250 return the
        // highlight; amount 199.5 or isNewPay false fall through and return recordColor unchanged,
        // possibly null or empty. Because the checks short-circuit, amount is parsed only for new
        // payments with no colour set.
        if (Util.isEmpty(recordColor) && 
            this.isNewPay && Util.isNotEmpty(amount) && 
            Double.parseDouble(amount)>=200)//金额不小于200的首充记录显示天蓝色
        {
            return "#87cefa";
        }
        else 
        {
            return recordColor;
        }
    }
}
