/*
 * Stand-in for the finance base-data module's multi-local-currency configuration: the further
 * local currencies enabled besides a book's own. None is set up on this host, so the list is empty
 * and vouchers and balance logs carry the book's local currency only.
 */
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public class LocalCurrencyConfigService {

    public static List<LocalCurrencyConfigVO> queryEnableCurrencies() {
        return new ArrayList<>(0);
    }
}
