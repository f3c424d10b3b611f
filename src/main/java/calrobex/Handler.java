/*
 * Hands DNS requests from UdpServer to worker threads through a bounded queue, and keeps an answer
 * cache with an expiry time per key. The cache methods are synchronized because workers, resolve
 * threads and HandyMan all use the cache.
 */
package calrobex;

import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.slf4j.LoggerFactory;
import org.xbill.DNS.*;
import org.xbill.DNS.Record;

public class Handler {

    private Config config = Config.getInstance();
    private BlockingQueue<DatagramPacket> queue = null;
    public DatagramSocket socket = null;

    private record CacheEntry(Message answer, long expiry) {}

    private Map<String, CacheEntry> cache = new LinkedHashMap<>() {
        protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
            // The map keeps insertion order, so once the size exceeds cacheSize the earliest
            // inserted key is evicted. Putting an existing key again keeps its old place.
            return size() > config.cacheSize;
        }
    };

    public Handler(int queueSize) {
        queue = new ArrayBlockingQueue<>(queueSize);
    }

    public void add(DatagramPacket packet) {
        if (!queue.offer(packet)) {
            LoggerFactory.getLogger(getClass()).warn("Handler.add, Request queue full, dropped a request of {}", packet.getAddress());
        }
    }

    public DatagramPacket take() throws InterruptedException {
        return queue.take();
    }

    public synchronized Message getCache(String key) {
        CacheEntry entry = cache.get(key);
        return entry == null || entry.expiry() < System.currentTimeMillis() ? null : entry.answer();
    }

    public synchronized void putCache(String key, Message answer) {
        // The TTL kept is the smallest of queryCacheTtl and every answer and authority record TTL,
        // in seconds. With queryCacheTtl 300 and a record TTL of 60, the entry expires 60000 ms
        // from now. A zero TTL or a SERVFAIL answer is not stored.
        long ttl = config.queryCacheTtl;

        for (int section : new int[]{Section.ANSWER, Section.AUTHORITY}) {
            for (Record record : answer.getSection(section)) {
                ttl = Math.min(ttl, record.getTTL());
            }
        }
        if (ttl > 0 && answer.getRcode() != Rcode.SERVFAIL) {
            cache.put(key, new CacheEntry(answer, System.currentTimeMillis() + ttl * 1000));
        }
    }

    public synchronized void removeExpiredCache() {
        long now = System.currentTimeMillis();
        cache.values().removeIf(entry -> entry.expiry() < now);
    }
}
