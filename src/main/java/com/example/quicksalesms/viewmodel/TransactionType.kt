/*
 * Two transaction kinds; declaration order gives PaybillTill ordinal 0 and SendMoney ordinal 1.
 */
package com.example.quicksalesms.viewmodel

enum class TransactionType {
    PaybillTill,
    SendMoney
}
