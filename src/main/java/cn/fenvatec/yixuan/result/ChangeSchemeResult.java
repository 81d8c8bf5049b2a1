/*
 * Response type for changing a scheme; it adds nothing to the fields inherited from YLResult.
 */
package cn.fenvatec.yixuan.result;

import cn.fenvatec.common.result.YLResult;

public class ChangeSchemeResult extends YLResult {
}
