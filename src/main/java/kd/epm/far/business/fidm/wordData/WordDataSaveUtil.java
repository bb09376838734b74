/*
 * Serialises a WordDto to the JSON text used as the editor's document text, with fastjson's
 * default settings.
 */
package kd.epm.far.business.fidm.wordData;

import com.alibaba.fastjson.JSON;

import kd.epm.far.business.fidm.word.dto.WordDto;

/**
 * Documents as the editor's text.
 */
public class WordDataSaveUtil {

    public static String wordDtoToString(WordDto wordDto) {
        return JSON.toJSONString(wordDto);
    }
}
