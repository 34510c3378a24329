package jp.welvatro.respon.stub;

/*
 * Part of the stub server (a stand-in for the app maker's server, written from the app's client code; see
 * StubServer): the document host's banner, banner_{ja,en}.png (placeholder art: one solid shape) and
 * banner.json ({"url": where a tap on the banner leads}), served under /doc/ of every host name.
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import jp.welvatro.respon.stub.StubServer.Req;
import jp.welvatro.respon.stub.StubServer.Resp;

final class DocApi {

	private DocApi() {
	}

	static void register() {
		StubServer.route("/doc/banner_ja.png", DocApi::banner);
		StubServer.route("/doc/banner_en.png", DocApi::banner);
		StubServer.route("/doc/banner.json", DocApi::bannerJson);
	}

	static Resp banner(Req r) throws Exception {
		BufferedImage img = new BufferedImage(640, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x2E7D32));
		g.fillRect(0, 0, 640, 100);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return Resp.bytes("image/png", out.toByteArray());
	}

	static Resp bannerJson(Req r) {
		return Resp.json(Json.obj("url", StubServer.state().bannerUrl));
	}
}
