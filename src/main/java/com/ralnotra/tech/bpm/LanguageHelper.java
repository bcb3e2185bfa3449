/*
 * Stores a choice between Chinese and English in BPM_PREFS under "lang" and applies it to Android
 * locale settings. setLang saves the value and updates the application's resources in place.
 * wrapContext and wrapContextStatic return new contexts configured for the chosen locale. getLang
 * caches the stored value and defaults to Chinese. Each apply path also changes the JVM default
 * Locale and the default LocaleList.
 */
package com.ralnotra.tech.bpm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

/**
 * 语言管理工具类，支持中英文切换
 * 通过设置 Configuration 的 Locale 应用语言
 */
public class LanguageHelper {

    private static final String PREFS_NAME = "BPM_PREFS";
    private static final String KEY_LANG = "lang";
    private static final String LANG_ZH = "zh";
    private static final String LANG_EN = "en";

    private static LanguageHelper instance;
    private Context context;
    /**
     * Null until getLang or setLang runs; while it is null, wrapContext returns its argument
     * unchanged.
     */
    private String currentLang;

    private LanguageHelper(Context context) {
        this.context = context;
    }

    public static synchronized LanguageHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so applyLanguage changes application-wide resources
            // rather than one activity's.
            instance = new LanguageHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 获取当前语言
     */
    public String getLang() {
        // After the first read the cached value is returned, so preference edits made without
        // setLang are not seen.
        if (currentLang != null) return currentLang;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        currentLang = prefs.getString(KEY_LANG, LANG_ZH);
        return currentLang;
    }

    /**
     * 设置当前语言并立即应用到 context 资源配置
     */
    public void setLang(String lang) {
        // Any value other than "zh" or "en" is ignored: nothing is saved or applied.
        if (!LANG_ZH.equals(lang) && !LANG_EN.equals(lang)) return;
        currentLang = lang;
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so an immediate recreate reads the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LANG, lang).apply();
        applyLanguage(lang);
    }

    /**
     * 将语言设置应用到 Context 的 Resources Configuration
     */
    public void applyLanguage(String lang) {
        // Any value other than "zh" selects English.
        Locale locale = LANG_ZH.equals(lang) ? Locale.CHINESE : Locale.ENGLISH;
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);

        LocaleList localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        config.setLocales(localeList);

        // The resources' own Configuration object is modified in place and then pushed back with
        // the current display metrics.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * 从传入的 Context 创建已应用语言的上下文并返回
     * 尚未确定当前语言时原样返回
     */
    public Context wrapContext(Context baseContext) {
        String lang = currentLang;
        if (lang == null) return baseContext;

        Locale locale = LANG_ZH.equals(lang) ? Locale.CHINESE : Locale.ENGLISH;
        Locale.setDefault(locale);

        // Copies the configuration, so the base context's own resources are left unchanged.
        Configuration config = new Configuration(baseContext.getResources().getConfiguration());
        config.setLocale(locale);

        LocaleList localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        config.setLocales(localeList);

        return baseContext.createConfigurationContext(config);
    }

    /**
     * 静态方法：从传入的 baseContext 直接包装，供 Activity.attachBaseContext 使用
     * 从 SharedPreferences 读取语言设置
     */
    public static Context wrapContextStatic(Context baseContext) {
        // Needs no instance and reads preferences on every call; any exception falls back to the
        // unmodified base context.
        try {
            SharedPreferences prefs = baseContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String lang = prefs.getString(KEY_LANG, LANG_ZH);
            Locale locale = LANG_ZH.equals(lang) ? Locale.CHINESE : Locale.ENGLISH;
            Locale.setDefault(locale);

            Configuration config = new Configuration(baseContext.getResources().getConfiguration());
            config.setLocale(locale);

            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);

            return baseContext.createConfigurationContext(config);
        } catch (Exception e) {
            return baseContext;
        }
    }

    /**
     * 是否为中文
     */
    public boolean isZh() {
        return LANG_ZH.equals(getLang());
    }

    /**
     * 获取切换语言按钮文本（显示与当前语言相反的语言）
     */
    public String getSwitchBtnText() {
        // The label names the opposite language and is written in that language.
        return isZh() ? "Switch to English" : "切换到中文";
    }
}
