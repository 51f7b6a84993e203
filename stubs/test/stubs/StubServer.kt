// Stand-in for the market data server and the news feed server that the widgets' URLs name, which
// no machine here reaches: one HTTP server on loopback that computes its answers from the data
// files coins.json and news.json beside it, and serves icon.png as every coin's icon.
package stubs

import com.eclipsesource.json.Json
import com.eclipsesource.json.JsonArray
import com.eclipsesource.json.JsonObject
import com.eclipsesource.json.JsonValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

class StubServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    // The path and query of each request, in the order they came.
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val market = Json.parse(resource("coins.json").decodeToString()).asObject()
    // The news feed's items, as news.json gives them.
    var newsItems: JsonValue = Json.parse(resource("news.json").decodeToString()).asObject().get("items")

    init {
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            val path = exchange.requestURI.path
            when {
                path == "/api/v3/coins/markets" -> markets(exchange)
                path == "/apiRequestNewsForWidgetFromAppV2" ->
                    send(exchange, 200, JsonObject().add("apidata", JsonObject().add("items", newsItems)).toString())
                path.startsWith("/icons/") -> send(exchange, 200, resource("icon.png"), "image/png")
                else -> send(exchange, 404, """{"error":"not found"}""")
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    // GET /api/v3/coins/markets?vs_currency=&ids=&order=market_cap_desc&per_page=&page=
    private fun markets(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val currency = query["vs_currency"] ?: ""
        val rate = market.get("rates").asObject().get(currency)
        if (rate == null) {
            send(exchange, 400, """{"error":"invalid vs_currency"}""")
            return
        }
        // The public markets endpoint lists all coins by market cap when ids is left out; here
        // only coins named in ids are listed.
        val ids = (query["ids"] ?: "").split(",").toSet()
        val perPage = query["per_page"]?.toIntOrNull() ?: 100
        val page = query["page"]?.toIntOrNull() ?: 1
        val coins = market.get("coins").asArray().map { it.asObject() }
            .filter { it.getString("id", "") in ids }
            .sortedByDescending { it.getDouble("market_cap", 0.0) }
            .drop((page - 1) * perPage).take(perPage)
        val answer = JsonArray()
        for (coin in coins) {
            val id = coin.getString("id", "")
            // Each coin carries only these seven fields, scaled from US-dollar figures by one
            // rate; the public endpoint answers with many more, such as
            // price_change_percentage_24h.
            answer.add(
                JsonObject()
                    .add("id", id)
                    .add("symbol", coin.getString("symbol", ""))
                    .add("name", coin.getString("name", ""))
                    .add("image", "$baseUrl/icons/$id.png")
                    .add("current_price", coin.getDouble("usd_price", 0.0) * rate.asDouble())
                    .add("market_cap", coin.getDouble("market_cap", 0.0) * rate.asDouble())
                    .add("price_change_24h", coin.getDouble("usd_change_24h", 0.0) * rate.asDouble())
            )
        }
        send(exchange, 200, answer.toString())
    }

    private fun send(exchange: HttpExchange, status: Int, body: String) = send(exchange, status, body.encodeToByteArray(), "application/json")

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun resource(name: String): ByteArray = javaClass.getResourceAsStream("/stubs/$name")!!.use { it.readBytes() }
}
