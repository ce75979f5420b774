/*
 * Assisted-injection factory building a license policy for one module.
 */
package com.jalretia.op.policies;

import com.jalretia.op.ModuleName;

public interface ModuleLicensedPolicyFactory {
    ModuleLicensedPolicy create(ModuleName moduleName);
}
