<%@ page contentType="text/plain; charset=UTF-8" pageEncoding="UTF-8" %>MSG_CD=${ETF.MSG_CD}
RSP_MSG=${ETF.RSP_MSG}
