/*
 * Stand-in for the account and wallet service's server, which can't be had here. It keeps all its
 * state in memory and answers the parsec session protocol and the commands that the library sends,
 * through the library's own protocol classes, at http://localhost:PORT/api/p1.
 *
 * Start, once built: mvn -B -q exec:java -Dexec.mainClass=com.lanmemex.uass.server.StandInServerKt
 * -Dexec.args="8080 INVITE1,INVITE2" (or the environment variables UASS_PORT and UASS_INVITE_CODES).
 */
package com.lanmemex.uass.server

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.lanmemex.uass.DerivationParams
import com.lanmemex.uass.shared.AccountIdArgs
import com.lanmemex.uass.shared.AccountInfo
import com.lanmemex.uass.shared.AddEthAddressArgs
import com.lanmemex.uass.shared.ApiAccount
import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.ApiTestImportArgs
import com.lanmemex.uass.shared.CheckStatusResult
import com.lanmemex.uass.shared.CreateAccountArgs
import com.lanmemex.uass.shared.Currency
import com.lanmemex.uass.shared.EmptyResult
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.GetAccountsResult
import com.lanmemex.uass.shared.GetCurrenciesResult
import com.lanmemex.uass.shared.GetEthSignatureMessageArgs
import com.lanmemex.uass.shared.GetEthSignatureMessageResult
import com.lanmemex.uass.shared.LocalTransferArgs
import com.lanmemex.uass.shared.RegisterArgsPayload
import com.lanmemex.uass.shared.SignInObjectRequestArgs
import com.lanmemex.uass.shared.SignInObjectRequestResult
import com.lanmemex.uass.shared.SignInRequestArgs
import com.lanmemex.uass.shared.SignInRequestResult
import com.lanmemex.uass.shared.SignedRecordArgs
import com.lanmemex.uass.shared.SimpleResult
import com.lanmemex.uass.shared.TransferArgs
import com.lanmemex.uass.shared.UassCommand
import com.lanmemex.uass.shared.cmdCreateAccount
import com.lanmemex.uass.shared.cmdDeleteAccount
import com.lanmemex.uass.shared.cmdGetAccounts
import com.lanmemex.uass.shared.cmdTestImport
import com.lanmemex.uass.shared.cmdTransferToLoginName
import com.lanmemex.uass.shared.cmdTransferToMyAccount
import com.lanmemex.uass.shared.seedToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.datetime.Clock
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization.decodeBoss
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.boss_serialization_mp.bossStructOf
import net.sylerio.parsec.Command
import net.sylerio.parsec.CreateTSKResult
import net.sylerio.parsec.POWTask
import net.sylerio.parsec.ParsecError
import net.sylerio.parsec.ParsecResult
import net.sylerio.parsec.RegisterSCKArgs
import net.sylerio.parsec.RegisterSCKResult
import net.sylerio.parsec.RequestSckArgs
import net.sylerio.parsec.RequestSckResult
import net.sylerio.parsec.SessionParams
import net.sylerio.parsec.SessionResult
import net.sylerio.parsec.TSKResultPayload
import net.sylerio.parsec.required
import net.sylerio.unikrypto.HashAlgorithm
import net.sylerio.unikrypto.PublicKey
import net.sylerio.unikrypto.SignedRecord
import net.sylerio.unikrypto.digest
import net.sylerio.unikrypto.symmetricKeys
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric
import java.net.InetSocketAddress
import java.security.SignatureException
import java.util.UUID
import kotlin.random.Random
import kotlin.time.Duration.Companion.hours

class StandInServer(port: Int = 8080, private val inviteCodes: Set<String> = emptySet()) {

    private class Session(val clientKey: PublicKey) {
        var tsk: ByteArray? = null
        var user: User? = null
        var signingIn: User? = null
        var tokenSeed: ByteArray? = null
    }

    private class User(val info: AccountInfo, val payload: RegisterArgsPayload, val loginKey: PublicKey)

    private class Held(val ownerId: Long, var account: ApiAccount) {
        fun add(amount: BigDecimal) {
            account = account.copy(
                balance = account.balance + amount, serial = account.serial + 1, updatedAt = Clock.System.now()
            )
        }
    }

    private val http = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val port: Int get() = http.address.port

    private val pendingSCK = mutableMapOf<String, Pair<ByteArray, POWTask>>()
    private val sessions = mutableMapOf<String, Session>()
    private val users = mutableMapOf<String, User>()
    private val accounts = mutableMapOf<Long, Held>()
    private val ethMessages = mutableMapOf<String, String>()
    private val ethOwners = mutableMapOf<String, Long>()
    private var nextId = 1L

    private val currencies = listOf(
        Currency("USD", "$", Currency.Realm.FIAT, "usd", "US dollar", null, true, BigDecimal.ONE),
        Currency("ETH", "Ξ", Currency.Realm.ETHEREUM, "eth", "Ether", null, true, BigDecimal.parseString("3000")),
        Currency("BTC", "₿", Currency.Realm.BITCOIN, "btc", "Bitcoin", null, true, BigDecimal.parseString("90000")),
        Currency("TST", "T", Currency.Realm.TEST, "tst", "Test coin", "for tests only", false, null)
    )

    private val handlers = mutableMapOf<String, Session.(BossStruct) -> Any>()

    private inline fun <reified A, reified R : Any> on(name: String, crossinline handler: Session.(A) -> R) {
        handlers[name] = { args -> BossEncoder.encodeToStruct(handler(BossDecoder.decodeFrom<A>(args))) }
    }

    fun start() = apply {
        http.createContext("/api/p1", ::handle)
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val answer = BossEncoder.encode(answer { exchange.requestBody.readBytes().decodeBoss<Command>().let { parsec(it.cmd, it.args) } })
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.use { it.write(answer) }
    }

    private fun answer(block: () -> BossStruct): ParsecResult<BossStruct> = try {
        ParsecResult(result = block())
    } catch (e: ApiException) {
        ParsecResult(error = ParsecError(e.code.name, e.text))
    } catch (e: Exception) {
        ParsecResult(error = ParsecError(ErrorCode.INTERNAL_ERROR.name, e.toString()))
    }

    private fun SignedRecordArgs.record(onBadSignature: () -> Nothing): SignedRecord {
        var record: SignedRecord? = null
        try {
            unpack { record = it }
        } catch (e: SignatureException) {
            onBadSignature()
        }
        return record!!
    }

    /**
     * The session protocol: SCK request and registration, TSK, and commands under the TSK.
     */
    private fun parsec(command: String, args: BossStruct): BossStruct = when (command) {
        "requestSCK" -> {
            val request = BossDecoder.decodeFrom<RequestSckArgs>(args)
            val context = Random.nextBytes(32)
            val task = POWTask(Random.nextBytes(16), 8)
            pendingSCK[Numeric.toHexString(context)] = request.SCKAddress to task
            BossEncoder.encodeToStruct(RequestSckResult(context, task))
        }
        "registerSCK" -> {
            val request = BossDecoder.decodeFrom<RegisterSCKArgs>(args)
            val (address, task) = pendingSCK.remove(Numeric.toHexString(request.context)) ?: ApiException.invalidContext()
            val record = SignedRecordArgs(request.signedRecord).record { ApiException.badSCKKey() }
            if (!digest(HashAlgorithm.SHA3_256, record.publicKey.packed).contentEquals(address)) ApiException.badSCKKey()
            if (!record.nonce.contentEquals(request.context)) ApiException.invalidContext()
            if (!task.check(record.payload.required<Number>("solution").toLong())) ApiException.powError("wrong solution")
            val sessionId = UUID.randomUUID().toString()
            sessions[sessionId] = Session(record.publicKey)
            BossEncoder.encodeToStruct(RegisterSCKResult(sessionId))
        }
        "createTSK" -> {
            val record = BossDecoder.decodeFrom<SignedRecordArgs>(args).record { ApiException.badSCKKey() }
            val session = sessions[record.payload.required<String>("sessionId")] ?: ApiException.sessionNotFound()
            if (!record.publicKey.packed.contentEquals(session.clientKey.packed)) ApiException.badSCKKey()
            val tsk = Random.nextBytes(32).also { session.tsk = it }
            val payload = BossEncoder.encode(TSKResultPayload(Clock.System.now() + 1.hours, tsk))
            BossEncoder.encodeToStruct(CreateTSKResult(record.nonce!!, session.clientKey.encrypt(payload)))
        }
        "cmd" -> {
            val params = BossDecoder.decodeFrom<SessionParams>(args)
            val session = sessions[params.authToken] ?: ApiException.sessionNotFound()
            val key = symmetricKeys.create(session.tsk ?: ApiException.refreshTSK())
            val inner = try {
                key.etaDecrypt(params.params).decodeBoss<Command>()
            } catch (e: IllegalArgumentException) {
                ApiException.refreshTSK()
            }
            val result = answer {
                val handler = handlers[inner.cmd] ?: ApiException.invalidCommand(inner.cmd)
                session.handler(inner.args) as BossStruct
            }
            BossEncoder.encodeToStruct(SessionResult(key.etaEncrypt(BossEncoder.encode(result))))
        }
        else -> ApiException.invalidCommand(command)
    }

    private fun Session.signedForThisSession(args: SignedRecordArgs): SignedRecord =
        args.record { ApiException.invalidParameter("bad signature") }.also {
            if (!it.nonce.contentEquals(tsk)) ApiException.invalidParameter("the record is not signed for this session")
        }

    private val Session.signedIn: User get() = user ?: ApiException.notSignedIn()

    private fun Session.held(accountId: Long): Held =
        accounts[accountId]?.takeIf { it.ownerId == signedIn.info.id } ?: ApiException.notFound("no such account")

    private fun newAccount(ownerId: Long, currencyCode: String, name: String): Held {
        if (currencies.none { it.code == currencyCode }) ApiException.notFound("no such currency: $currencyCode")
        val isDefault = accounts.values.none { it.ownerId == ownerId && it.account.currencyCode == currencyCode }
        val account = ApiAccount(nextId++, BigDecimal.ZERO, currencyCode, name, 0, Clock.System.now(), isDefault)
        return Held(ownerId, account).also { accounts[account.id] = it }
    }

    private fun defaultAccount(ownerId: Long, currencyCode: String): Held =
        accounts.values.find { it.ownerId == ownerId && it.account.currencyCode == currencyCode && it.account.isDefault }
            ?: newAccount(ownerId, currencyCode, currencyCode)

    private fun move(from: Held, to: Held, amount: BigDecimal): EmptyResult {
        if (from.account.currencyCode != to.account.currencyCode) ApiException.invalidParameter("currencies differ")
        if (from.account.balance < amount) ErrorCode.INSUFFICIENT_FUNDS.raise("not enough money on the account")
        from.add(-amount)
        to.add(amount)
        return EmptyResult()
    }

    init {
        on<BossStruct, BossStruct>(UassCommand.CHECK_NAME_AVAILABLE.name) {
            bossStructOf("loginNameAvailable" to (it.required<String>("loginName") !in users))
        }
        on<BossStruct, BossStruct>(UassCommand.CHECK_INVITE_CODE.name) {
            bossStructOf("isValid" to (it.required<String>("inviteCode") in inviteCodes))
        }
        on<SignedRecordArgs, AccountInfo>(UassCommand.AUTH_REGISTER.name) { args ->
            val record = signedForThisSession(args)
            val payload = BossDecoder.decodeFrom<RegisterArgsPayload>(record.payload)
            if (payload.loginName in users) ErrorCode.LOGIN_NAME_UNAVAILABLE.raise("login name is taken")
            if (payload.inviteCode !in inviteCodes) ErrorCode.INVALID_INVITE_CODE.raise("unknown invite code")
            val info = AccountInfo(nextId++, payload.loginName, isAdmin = false, isBlocked = false, canUseExchange = true)
            User(info, payload, record.publicKey).also { users[payload.loginName] = it; user = it }.info
        }
        on<SignInRequestArgs, SignInRequestResult>(UassCommand.REQUEST_SIGN_IN.name) {
            val known = users[it.loginName] ?: ErrorCode.INVALID_CREDENTIALS.raise("bad login or password")
            signingIn = known
            SignInRequestResult(known.payload.derivationParams, Random.nextBytes(32).also { seed -> tokenSeed = seed })
        }
        on<SignInObjectRequestArgs, SignInObjectRequestResult>(UassCommand.REQUEST_SING_IN_OBJECT.name) {
            val known = signingIn?.takeIf { user -> user.info.loginName == it.loginName }
            val seed = tokenSeed
            if (known == null || seed == null || !it.seededToken.contentEquals(seedToken(seed, known.payload.token)))
                ErrorCode.INVALID_CREDENTIALS.raise("bad login or password")
            SignInObjectRequestResult(known.payload.encryptedLoginObject)
        }
        on<SignedRecordArgs, AccountInfo>(UassCommand.PERFORM_SIGN_IN.name) { args ->
            val known = signingIn ?: ErrorCode.INVALID_CREDENTIALS.raise("request sign in first")
            if (!signedForThisSession(args).publicKey.packed.contentEquals(known.loginKey.packed))
                ErrorCode.INVALID_CREDENTIALS.raise("bad login or password")
            user = known
            signingIn = null
            known.info
        }
        on<BossStruct, EmptyResult>(UassCommand.SIGN_OUT.name) {
            user = null
            EmptyResult()
        }
        on<BossStruct, CheckStatusResult>(UassCommand.CHECK_STATUS.name) {
            CheckStatusResult("stand-in 1.0", user?.info, Clock.System.now() + 1.hours)
        }
        on<BossStruct, GetCurrenciesResult>(UassCommand.GET_CURRENCIES.name) {
            GetCurrenciesResult(currencies.first(), currencies)
        }
        on<BossStruct, BossStruct>(UassCommand.DELETE_TEST_USER.name) {
            val deleted = users[it.required<String>("loginName")]?.takeIf { user -> user.payload.testMode }
            deleted?.let { user -> users.remove(user.info.loginName) }
            bossStructOf("result" to (deleted != null))
        }
        on<EmptyResult, GetAccountsResult>(cmdGetAccounts.name) {
            GetAccountsResult(accounts.values.filter { it.ownerId == signedIn.info.id }.map { it.account })
        }
        on<CreateAccountArgs, ApiAccount>(cmdCreateAccount.name) {
            newAccount(signedIn.info.id, it.currencyCode, it.name).account
        }
        on<AccountIdArgs, EmptyResult>(cmdDeleteAccount.name) {
            accounts.remove(held(it.id).account.id)
            EmptyResult()
        }
        on<ApiTestImportArgs, EmptyResult>(cmdTestImport.name) {
            defaultAccount(signedIn.info.id, it.currencyCode).add(it.amount)
            EmptyResult()
        }
        on<LocalTransferArgs, EmptyResult>(cmdTransferToMyAccount.name) {
            move(held(it.fromAccountId), held(it.toAccountId), it.amount)
        }
        on<TransferArgs, EmptyResult>(cmdTransferToLoginName.name) {
            val from = held(it.fromAccountId)
            val recipient = users[it.toLoginName] ?: ApiException.notFound("no such user: ${it.toLoginName}")
            move(from, defaultAccount(recipient.info.id, from.account.currencyCode), it.amount)
        }
        on<GetEthSignatureMessageArgs, GetEthSignatureMessageResult>(UassCommand.GET_ETH_SIGNATURE_MESSAGE.name) {
            val message = "Register ${it.address} (${it.realm}) with ${signedIn.info.loginName}, " +
                    "nonce ${Numeric.toHexString(Random.nextBytes(16))}"
            ethMessages[it.address.lowercase()] = message
            GetEthSignatureMessageResult(message)
        }
        on<AddEthAddressArgs, EmptyResult>(UassCommand.ADD_ETH_ADDRESS.name) {
            val address = it.address.lowercase()
            val message = ethMessages[address] ?: ErrorCode.INVALID_ETH_SIGNED_MESSAGE.raise("no message for this address")
            val signer = try {
                val signature = Numeric.hexStringToByteArray(it.signature)
                val data = Sign.SignatureData(signature[64], signature.copyOfRange(0, 32), signature.copyOfRange(32, 64))
                "0x" + Keys.getAddress(Sign.signedPrefixedMessageToKey(message.toByteArray(), data))
            } catch (e: Exception) {
                null
            }
            if (!address.equals(signer, ignoreCase = true)) ErrorCode.INVALUD_ETH_SIGNATURE.raise("bad signature")
            if (ethOwners[address].let { owner -> owner != null && owner != signedIn.info.id })
                ErrorCode.ADDRESS_IN_USE.raise("this address is held by another user")
            ethOwners[address] = signedIn.info.id
            ethMessages.remove(address)
            EmptyResult()
        }
        on<BossStruct, SimpleResult<List<String>>>(UassCommand.GET_ETH_ADDRESSES.name) {
            SimpleResult(ethOwners.filterValues { owner -> owner == signedIn.info.id }.keys.toList())
        }
    }
}

fun main(args: Array<String>) {
    val port = (args.getOrNull(0) ?: System.getenv("UASS_PORT"))?.toInt() ?: 8080
    val inviteCodes = (args.getOrNull(1) ?: System.getenv("UASS_INVITE_CODES") ?: "").split(',').filter { it.isNotBlank() }
    val server = StandInServer(port, inviteCodes.toSet()).start()
    println("stand-in server at http://localhost:${server.port}/api/p1, invite codes: $inviteCodes")
}
