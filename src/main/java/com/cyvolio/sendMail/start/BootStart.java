/*
 * Runs the mail daemon: it builds one SendMail per configured class name and schedules each on a
 * shared pool at its own delay and interval. A single-threaded scanner polls the config
 * directory's modification time. On a change it reloads the system configuration. If the
 * configured class list differs from the last one seen, the pool is shut down and replaced, and
 * all mails are rebuilt and rescheduled; otherwise each existing mail reloads its own config. The
 * mail list, the class-list buffer and the pool array are shared between main and the scanner
 * task, which is their only writer after startup.
 */
package com.cyvolio.sendMail.start;

import com.cyvolio.sendMail.common.Configuration;
import com.cyvolio.sendMail.core.SendMail;
import com.yq.tool.util.LoggerUtil;
import com.yq.tool.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class BootStart {
    private static final Logger LOG = LoggerUtil.getSystemLOG();// 系统日志
    /**
     * Zero means not yet sampled; the first scan only records the time and reports no change.
     */
    private static long lastUpdated = 0;// 记录配置文件夹的最新修改时间
    private static File HOME_CONFIG;// 配置文件夹


    public static void main(String[] args) {
	if (args == null || args.length != 3) {
	    throw new RuntimeException("参数错误，应指定线程总数和扫描配置文件的时间间隔！");
	}
	// Core thread count for the first pool and for every replacement pool.
	final int worker = Integer.parseInt(args[0]);
	final ThreadFactory sendEmailFactory = new ThreadFactory() {
	    @Override
	    public Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.setName("sendEmail");
		return t;
	    }
	};
	// The pool is replaced when the mail list is rebuilt, so the anonymous task holds it in an array.
	final ScheduledExecutorService[] mail = { Executors.newScheduledThreadPool(worker, sendEmailFactory) };
	ScheduledExecutorService mailScanner = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
	    @Override
	    public Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.setName("reloadConfig");
		return t;
	    }
	});

	final List<SendMail> mails = getMails();
	LOG.info("进入邮件系统……");
	for (final SendMail sendMail : mails) {
	    // delayTime and sendInterval are milliseconds cut down to whole seconds, e.g. 90500 ms
	    // becomes 90 s; an interval under 1000 ms becomes 0, which scheduleAtFixedRate rejects
	    // with IllegalArgumentException.
	    mail[0].scheduleAtFixedRate(new Runnable() {
		@Override
		public void run() {
		    try {
			sendMail.setNow(new Date());
			sendMail.sendEmail();
		    } catch (Throwable e) {
			LOG.error(e);
		    }
		}
	    }, sendMail.delayTime() / 1000, sendMail.sendInterval() / 1000, TimeUnit.SECONDS);
	}

	final int interval = Integer.parseInt(args[1]);
	String homeConfig;
	// Both "/opt/app/" and "/opt/app" resolve to "/opt/app/config".
	if (args[2].endsWith("/")) {
	    homeConfig = args[2] + "config";
	} else {
	    homeConfig = args[2] + "/config";
	}
	HOME_CONFIG = new File(homeConfig);
	// A StringBuffer lets the scanner task replace the recorded class list while the reference
	// itself stays final.
	final StringBuffer classes = new StringBuffer(SendMail.getAllMails());
	// The first scan runs after one interval, then one every interval seconds.
	mailScanner.scheduleAtFixedRate(new Runnable() {
	    @Override
	    public void run() {
		LOG.info("开始扫描系统的配置文件……");
		if (isUpdate()) {
		    // 重新初始化系统配置信息
		    Configuration.reloadSystemConfiguration();
		    // 判断是否有新邮件加入
		    String clazzes = SendMail.getAllMails();
		    // An empty class list never triggers a rebuild; it falls through to reloading the
		    // current mails.
		    if (!Util.isEmpty(clazzes) && !clazzes.equals(classes.toString())) {
			LOG.info("*************有新邮件加入，下面系统开始重新初始化并启动所有邮件发送任务！************");
			classes.setLength(0);
			classes.append(clazzes);
			mails.clear();
			mails.addAll(getMails());// 重新获取邮件实例
			// By default, shutdown cancels the old pool's periodic tasks, so old and new instances
			// don't both send.
			mail[0].shutdown();
			mail[0] = Executors.newScheduledThreadPool(worker, sendEmailFactory);
			// Throwing here escapes the scanner task, which cancels all later scans while the new
			// pool has no tasks.
			if (Util.isEmpty(mails)) {
			    throw new RuntimeException("没有有效的邮件！");
			}
			for (final SendMail sendMail : mails) {
			    mail[0].scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
				    try {
					sendMail.setNow(new Date());
					sendMail.sendEmail();
				    } catch (Throwable e) {
					LOG.error(e);
				    }
				}
			    }, sendMail.delayTime() / 1000, sendMail.sendInterval() / 1000, TimeUnit.SECONDS);
			}
		    } else {
			LOG.info("没有新邮件加入，现在更新已添加邮件的配置信息！");
			for (SendMail m : mails) {
			    m.reloadConfig();
			}
		    }
		} else {
		    LOG.info("配置文件没有发生改变，等待下次扫描！");
		}
	    }
	}, interval, interval, TimeUnit.SECONDS);
    }


    /**
     * Compares the directory's stored and current lastModified: 1000 then 1000 gives false, 1000
     * then 2000 gives true, and 1000 then 500 logs a warning and still gives true; in every case
     * the stored value takes the new reading.
     */
    private static boolean isUpdate() {
	long lu = HOME_CONFIG.lastModified();
	if (lastUpdated == 0) {
	    lastUpdated = lu;
	    return false;
	}
	if (lastUpdated == lu) {
	    return false;
	} else if (lu > lastUpdated) {
	    lastUpdated = lu;
	    return true;
	} else {
	    LOG.warn("检测到系统的config目录的最后修改时间由" + Util.dateFormat(lastUpdated) + "变成了" + Util.dateFormat(lu) + "，请注意查看具体原因，以免产生不可避免的异常！现在系统默认重新加载一次配置文件，并将该目录的最后修改时间调整为最新值！");
	    lastUpdated = lu;
	    return true;
	}
    }


    /**
     * One instance per comma-separated class name. Names are not trimmed, so a space after a comma
     * becomes part of the name. A class that can't be found or instantiated is logged and left out.
     */
    private static List<SendMail> getMails() {
	List<SendMail> list = new ArrayList<SendMail>();
	String mailClasses = SendMail.getAllMails();
	if (Util.isEmpty(mailClasses)) {
	    return list;
	}
	String[] mails = mailClasses.split(",");
	for (int i = 0; i < mails.length; i++) {
	    Class<?> clazz = null;
	    try {
		clazz = Class.forName(mails[i]);
	    } catch (ClassNotFoundException e) {
		LOG.error("没有找到邮件类" + mails[i], e);
		continue;
	    }
	    SendMail mail = null;
	    try {
		// Needs a public no-argument constructor; failures, including a ClassCastException for a
		// non-SendMail class, are caught below.
		mail = (SendMail) clazz.newInstance();
	    } catch (Exception e) {
		LOG.error("初始化邮件类" + mails[i] + "失败！", e);
		continue;
	    }
	    LOG.debug("初始化一个实时邮件实例：" + mail.getSubject() + "，类名：" + clazz.getName());
	    list.add(mail);
	}
	return list;
    }
}
