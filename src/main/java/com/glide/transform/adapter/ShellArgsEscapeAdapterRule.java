/*
 * Escapes the current string value as one Bash shell argument, using the escape utility that
 * ShellTokenFactory supplies, and stores the escaped text back as the result value. Any failure is
 * logged together with the input and rethrown as an AdapterRuleException that wraps the cause, so
 * callers only have to handle that one exception type.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;
import com.glide.transform.shell.IShellToken;
import com.glide.transform.shell.ShellTokenFactory;
import com.glide.util.Log;

import java.util.Map;

@AdapterRuleId(id="6ee77f65b7333300cbfe8c78ee11a90c")
public class ShellArgsEscapeAdapterRule extends AdapterRule implements IFlowAdapterRule {
    public ShellArgsEscapeAdapterRule(String id, String name, Map<String, ?> configParameter) {
        super(id, name);
    }

    @Override
    public AdapterRuleType getRuleType() {
        return AdapterRuleType.ESCAPE_SHELL_ARGS;
    }

    @Override
    public Map<String, String> getSerializableFields() {
        return null;
    }

    @Override
    protected ConverterResult evaluate0(ConverterResult result) throws AdapterRuleException {
        try {
            // The shell type is fixed to BASH, so the same escaping is applied whatever the rule's
            // configuration holds.
            String escapedArg = ShellTokenFactory.getShellEscapeUtil(IShellToken.ShellType.BASH).escapeShellArgument(result.getStringValue());
            result.setValue(escapedArg);
        } catch (Exception ex){
            Log.error(String.format("Error while esaping value \"%s\" for Bash Shell", result.getStringValue()), ex);
            // The original exception is kept as the cause; the message omits the input, which only
            // goes to the log.
            throw new AdapterRuleException("Error while escaping value for Bash Shell: ", ex);
        }
        return result;
    }
}
