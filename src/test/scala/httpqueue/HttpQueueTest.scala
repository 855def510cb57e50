/*
 * JUnit tests for the HTTP queue extension and the unbounded source queue, each run on its own
 * actor system that is terminated after the test.
 */
package httpqueue

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.stream.scaladsl._
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.{ After, Test }
import scala.concurrent.{ Await, Future }
import scala.concurrent.duration._
import scala.util.Try

class HttpQueueTest {
  implicit val sys: ActorSystem = ActorSystem()
  import sys.dispatcher
  def await[A](f: Future[A]): A = Await.result(f, 30.seconds)
  @After def stop(): Unit = sys.terminate()

  @Test def queueCompletesEachRequestWithItsOwnResponseOrFailure(): Unit = {
    // The server listens on an ephemeral port and echoes the request path, so each body shows
    // which request it answers.
    val port = await(Http().newServerAt("127.0.0.1", 0).bindSync(r => HttpResponse(entity = r.uri.path.toString))).localAddress.getPort
    val q = HttpQueueWithGraphStage(sys)
    val replies = (1 to 20).map(i => q.queue(HttpRequest(uri = s"http://127.0.0.1:$port/$i")).flatMap(Unmarshal(_).to[String]))
    assertEquals((1 to 20).map("/" + _), await(Future.sequence(replies)))
    // Takes a port that was free and closes it again, so a request to it is expected to fail.
    val free = { val s = new java.net.ServerSocket(0); try s.getLocalPort finally s.close() }
    assertTrue(Try(await(q.queue(HttpRequest(uri = s"http://127.0.0.1:$free/")))).isFailure)
  }

  @Test def sourceKeepsEveryElementSentBeforeDemandInOrder(): Unit = {
    // Keep.both returns the send handle and a publisher, and take(5000) ends the stream after the
    // last sent element so Sink.seq completes. All sends happen before anything subscribes, which
    // exercises the buffer.
    val (q, p) = UnboundedSourceQueue.fromStage[Int]().take(5000).toMat(Sink.asPublisher(false))(Keep.both).run()
    (1 to 5000).foreach(q.send)
    assertEquals(1 to 5000, await(Source.fromPublisher(p).runWith(Sink.seq)))
  }

  @Test def handleReplaysThenForwardsThenStops(): Unit = {
    val h = new UnboundedSourceQueue[Int]
    var got = Vector[Int]()
    // Sends before initCallback are expected to be replayed on registration, and sends after
    // stopCallback reach the stop callback, which gives -4.
    h.send(1); h.send(2)
    h.initCallback(got :+= _)
    h.send(3)
    h.stopCallback(i => got :+= -i)
    h.send(4)
    assertEquals(Vector(1, 2, 3, -4), got)
  }

  @Test def extensionLoadsFromConfig(): Unit = {
    val s = ActorSystem("c", ConfigFactory.parseString("akka.extensions = [\"httpqueue.HttpQueueWithGraphStage\"]"))
    try assertTrue(s.hasExtension(HttpQueueWithGraphStage)) finally s.terminate()
  }
}
