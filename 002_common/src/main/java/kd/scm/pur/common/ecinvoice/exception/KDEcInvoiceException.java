/*
 * An unchecked business exception for electronic-commerce invoice errors; it carries only a
 * message, which is passed straight to KDBizException.
 */
package kd.scm.pur.common.ecinvoice.exception;

import kd.bos.exception.KDBizException;

/**
 * 电商发票异常
 */
public class KDEcInvoiceException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public KDEcInvoiceException(String message) {
        super(message);
    }
}
