/*
 * Contract for writing payable verification results back to collaboration bills. execVerifyData
 * takes the list as a single string plus a flag that selects verify or unverify.
 */
package kd.scm.pur.service;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;

/**
 * 应付核销反写协同单据待核销数量
 */
public interface IVerifyService {

    void apVerify(List<Map<String, Object>> disposeList) throws KDException;

    void apUnVerify(List<Map<String, Object>> disposeList) throws KDException;

    void execVerifyData(String disposeList, Boolean isVerify) throws KDException;
}
