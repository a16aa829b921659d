/*
 * Checks one flex (assist) dimension value, a base-data id of the dimension's value source:
 * whether it is disabled, and whether it is a non-leaf (non-detail) item.
 */
package kd.fi.gl.interfaces.service.assgrp;

import kd.bos.entity.flex.FlexProperty;
import kd.fi.gl.param.AssistCheckOption;

public interface IAssistValueCheckService {

    Boolean isDisabled(FlexProperty flexProperty, Long value, AssistCheckOption option);

    Boolean isNonLeaf(FlexProperty flexProperty, Long value, AssistCheckOption option);
}
