/*
 * A typed view over an operation's options (OperateOption). Reads and writes go straight to the
 * wrapped option, so every wrapper over the same option sees the same variables.
 */
package kd.fi.gl.validate.bigdata;

import kd.bos.dataentity.OperateOption;

public class OptionWrapper {
    private final OperateOption option;

    public OptionWrapper(OperateOption option) {
        this.option = option;
    }

    public boolean containsVariable(String name) {
        return option.containsVariable(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return option.getVariableValue(name, defaultValue);
    }

    public void setVariableValue(String name, String value) {
        option.setVariableValue(name, value);
    }
}
