/*
 * Declares storage for VectorN results: adding VectorNInfo records, clearing all of them and
 * listing them as VectorNModel.
 */
package com.solmeto.thormobile.domain.handlers.db;

import com.solmeto.thormobile.domain.vectorn.VectorNInfo;
import com.solmeto.thormobile.domain.vectorn.ui.VectorNModel;

import java.util.List;

public interface IVectorNDbHandler {
    void add(VectorNInfo vectorNInfo);
    void clear();
    List<VectorNModel> getAll();
}
