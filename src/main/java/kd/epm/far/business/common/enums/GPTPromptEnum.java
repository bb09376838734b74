/*
 * Names the three prompt kinds; getNumber gives the shared key under which each kind's prompt is
 * stored and shown.
 */
package kd.epm.far.business.common.enums;

/**
 * The GPT annotation prompts by number: one each for text, modules and AI modules. The number is
 * both the key in the stored settings and the key of the prompt field.
 */
public enum GPTPromptEnum {
    Text("text"),
    Module("module"),
    AIModule("aimodule");

    private final String number;

    GPTPromptEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
