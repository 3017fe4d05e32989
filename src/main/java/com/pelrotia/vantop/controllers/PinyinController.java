package com.pelrotia.vantop.controllers;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of names, for sorting contacts by sound.
 */
public class PinyinController {
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    public PinyinController() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * The lower-case toneless pinyin of each Chinese character, other characters as they are
     * (lower case); "#" for an empty name. E.g. "张三" gives "zhangsan".
     */
    public String getPinyin(String hanzi) {
        StringBuilder pinyin = new StringBuilder();
        if (hanzi != null) {
            for (char c : hanzi.trim().toCharArray()) {
                String[] sounds;
                try {
                    sounds = PinyinHelper.toHanyuPinyinStringArray(c, format);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    throw new IllegalStateException(e);
                }
                pinyin.append(sounds != null && sounds.length > 0 ? sounds[0] : String.valueOf(Character.toLowerCase(c)));
            }
        }
        return pinyin.length() > 0 ? pinyin.toString() : "#";
    }
}
