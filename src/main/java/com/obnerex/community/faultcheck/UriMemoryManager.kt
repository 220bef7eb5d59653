package com.obnerex.community.faultcheck

import androidx.annotation.VisibleForTesting
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.globaldata.data.NetworkCheck
import com.obnerex.community.globaldata.data.NetworkCheckQueries
import java.net.URI
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Stores whether a url was successfully loaded previously and the timestamp so that at some later time it can be
 * reloaded.
 */
open class UriMemoryManager (
        // All network checks (successful or failures) can be saved here.
        private val networkQueries: NetworkCheckQueries,
        // The amount of time before a network connection must be tried again.
        private val lastCheckBuffer: Long = TimeUnit.DAYS.toMillis(1)
) {
    /**
     * Open so tests can fix the clock that check() and remember() compare against.
     */
    @VisibleForTesting
    internal open fun currentTime(): Instant = Instant.now()

    /**
     * The result being false, means the network needs to be requested, the result being true, the cached version can
     * be returned.
     */
    fun check(url: URI?): Boolean {
        // Null is a failed network check
        if (url == null) return false
        // Reading an unknown URL inserts a placeholder row, so even the first check writes to the
        // database.
        return check(selectNetworkResult(url))
    }

    /**
     * Stamps the row with currentTime(), so a later check() counts lastCheckBuffer from this
     * moment.
     */
    fun remember(url: URI, successful: Boolean) {
        networkQueries.insert(
                url = url.toString(),
                lastUpdated = currentTime().toEpochMilli(),
                successful = successful)
    }

    fun forget() {
        networkQueries.removeAll()
    }

    private fun selectNetworkResult(url: URI): NetworkCheck? {
        val urlStr = url.toString()
        // Do a transaction, this is being accessed by multiple async coroutines and should not modify the record
        // while it's being read.
        return networkQueries.transactionWithResult {
            networkQueries.select(urlStr)
                    .executeAsOneOrNull() ?: run {
                networkQueries.insert(
                        url = urlStr,
                        lastUpdated = 0,
                        successful = false)
                networkQueries.select(urlStr)
                        .executeAsOne()
            }
        }
    }

    // A check is stale if a) the buffer time since the last check has passed b) successful is false
    private fun check(check: NetworkCheck?): Boolean {
        // An unsuccessful check always needs the network.
        if (check != null && !check.successful) return false

        // If the check isn't null, it's successful and it's lastUpdate is checked.
        // A null check sets this to 0.
        val lastUpdated = check?.lastUpdated ?: 0
        val lastCheck = Instant.ofEpochMilli(lastUpdated)
        // Example with the default one-day buffer: lastUpdated 1,000 gives an expiry of 86,401,000
        // ms.
        val expires = Instant.ofEpochMilli(lastUpdated + lastCheckBuffer)
        val now = currentTime()
        // Compared with the clock before freshness, because a future timestamp would otherwise
        // look fresh for longer than the buffer.
        val isTimeTravel = lastCheck.isAfter(now)
        val isFresh = expires.isAfter(now)
        when {
            // A last check in the future means the clock was moved; treat it as stale.
            isTimeTravel -> GlobalServices.logger.i("NetworkCacheCheck: user has travelled backwards in time, is stale")
            isFresh -> GlobalServices.logger.i("NetworkCacheCheck: ${check?.url} is still fresh")
            else -> GlobalServices.logger.i("NetworkCacheCheck: ${check?.url} is stale")
        }
        // True only for a successful row whose timestamp is not in the future and whose expiry is
        // still ahead of now.
        return isFresh && !isTimeTravel
    }
}
