/* Stand-in for a save plug-in of a cross-tenant conversion rule: called once the targets' base data are set. */
package kd.bos.entity.ctbotp.plugin.save;

import kd.bos.entity.ctbotp.plugin.save.args.AfterBatchSetBaseDataEventArg;

public interface ICtSavePlugIn {

    void afterBatchSetBaseData(AfterBatchSetBaseDataEventArg e);
}
