package kd.bos.host.service;

import java.util.ArrayList;
import java.util.List;

/**
 * AI service stand-in: the writing assistant of the AI app (GaiChatService). It answers a command
 * on a text from the text itself: "summary"/"摘要" gives the first sentence of each paragraph,
 * "expand"/"扩写" the text followed by the command, anything else the sentences of the text that
 * share a word with the command (all of them when none does).
 */
public class GaiChatService {

    public static String chat(String command, String text) {
        String content = text == null ? "" : text.trim();
        String cmd = command == null ? "" : command.trim();
        List<String> result = new ArrayList<>();
        if (cmd.contains("summary") || cmd.contains("摘要")) {
            for (String paragraph : content.split("\n")) {
                String[] sentences = paragraph.trim().split("(?<=[。.!?！？])");
                if (!sentences[0].isEmpty()) {
                    result.add(sentences[0].trim());
                }
            }
            return String.join("\n", result);
        }
        if (cmd.contains("expand") || cmd.contains("扩写")) {
            return content + "\n" + cmd;
        }
        for (String sentence : content.split("(?<=[。.!?！？\n])")) {
            for (String word : cmd.split("[\\s，,]+")) {
                if (!word.isEmpty() && sentence.contains(word)) {
                    result.add(sentence.trim());
                    break;
                }
            }
        }
        return result.isEmpty() ? content : String.join("", result);
    }
}
