/*
 * Declares top-level ApiCommand values, each typed by two classes and keyed by a dotted string
 * name; the file-level annotation makes kotlinx.serialization use BigDecimalSerializer for any
 * BigDecimal serialized in this file.
 */
@file:UseSerializers(BigDecimalSerializer::class)

package com.lanmemex.uass.shared

import kotlinx.serialization.UseSerializers

val cmdTestImport = ApiCommand<ApiTestImportArgs, EmptyResult>("Test.testImport")
val cmdGetAccounts = ApiCommand<EmptyResult, GetAccountsResult>("Accounts.all")
val cmdCreateAccount = ApiCommand<CreateAccountArgs, ApiAccount>("Accounts.create")
val cmdTransferToMyAccount = ApiCommand<LocalTransferArgs, EmptyResult>("Accounts.localTransfer")
val cmdTransferToLoginName = ApiCommand<TransferArgs, EmptyResult>("Accounts.transferToLoginName")
val cmdDeleteAccount = ApiCommand<AccountIdArgs, EmptyResult>("Accounts.deleteAccount")
