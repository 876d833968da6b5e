// A plain stand-in for the game's ranking server, which can't be had. It keeps its players in
// memory and answers ServerMenu's requests 11-24 with replies 31-44, computed from what it holds.
// Run: java stubs/RankingServer.java stubs/notice.txt stubs/players.txt
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {

	// A player as the server holds it.
	static class Player {
		String phone;
		String name;
		String club;
		int[] figures = new int[7];
		int target;
		int registrations;
	}

	// A row of a ranking: a player, or a club with only its name in club.
	record Row(String name, String club, String phone, int amount, int level) {
	}

	// Players by phone number, in the order they came.
	final Map<String, Player> players = new LinkedHashMap<>();
	final byte[] notice;
	final ServerSocket socket;

	/**
	 * Reads the notice and the players (phone, name, club, seven figures, target; tab-separated,
	 * each line one registration) and listens on 127.0.0.1:50030.
	 */
	RankingServer(Path noticeFile, Path playersFile) throws IOException {
		notice = Files.readAllBytes(noticeFile);
		for (String line : Files.readAllLines(playersFile)) {
			if (!line.isBlank()) {
				String[] field = line.split("\t");
				int[] figures = new int[7];
				for (int i = 0; i < 7; i++) {
					figures[i] = Integer.parseInt(field[3 + i]);
				}
				register(field[0], field[1], field[2], figures, Integer.parseInt(field[10]));
			}
		}
		socket = new ServerSocket(50030, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		new RankingServer(Path.of(args[0]), Path.of(args[1])).serve();
	}

	/**
	 * Answers one request a connection until the socket is closed.
	 */
	void serve() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				answer(new DataInputStream(client.getInputStream()), client.getOutputStream());
			} catch (IOException e) {
				System.out.println("connection failed: " + e);
			}
		}
	}

	/**
	 * Stores or updates a player, one more registration.
	 */
	synchronized Player register(String phone, String name, String club, int[] figures, int target) {
		Player player = players.computeIfAbsent(phone, key -> new Player());
		player.phone = phone;
		player.name = name;
		player.club = club;
		player.figures = figures;
		player.target = target;
		player.registrations++;
		return player;
	}

	/**
	 * Reads one request (14-byte header, body) and writes its reply (12-byte header, body).
	 */
	void answer(DataInputStream in, OutputStream out) throws IOException {
		byte[] header = new byte[14];
		in.readFully(header);
		int command = header[8];
		byte[] request = new byte[ByteBuffer.wrap(header).getInt(10)];
		in.readFully(request);
		ByteBuffer body = ByteBuffer.wrap(request);

		int phoneLength = body.getShort();
		String phone;
		String answered;
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(reply);

		if (command == 11) {
			int nameLength = body.getShort();
			int clubLength = body.getShort();
			int[] figures = new int[7];
			for (int i = 0; i < 7; i++) {
				figures[i] = body.getInt();
			}
			phone = text(body, phoneLength);
			String name = text(body, nameLength);
			String club = text(body, clubLength);
			int target = body.hasRemaining() ? body.get() - 80 : 0;
			Player player = register(phone, name, club, figures, target);
			data.write(notice);
			answered = "stored " + name + " of " + club + ", registration " + player.registrations
				+ "; notice";
		} else {
			phone = text(body, phoneLength);
			Player caller = players.get(phone);
			if (command == 12) {
				StringBuilder ranks = new StringBuilder("ranks");
				for (int n = 1; n <= 12; n++) {
					int rank = caller == null ? 0 : rankOf(n, caller);
					data.writeInt(rank);
					ranks.append(' ').append(rank);
				}
				answered = ranks.toString();
			} else {
				List<Row> rows = ranking(command - 12, caller);
				writeRows(data, command - 12, rows);
				answered = "ranking " + (command - 12) + ", " + Math.min(rows.size(), 6) + " rows";
			}
		}

		byte[] replyHeader = new byte[12];
		replyHeader[6] = 1;
		replyHeader[7] = (byte) (command + 20);
		ByteBuffer.wrap(replyHeader).putInt(8, reply.size());
		out.write(replyHeader);
		reply.writeTo(out);
		out.flush();
		System.out.println("command " + command + " phone " + phone + ": " + (command + 20) + " " + answered);
	}

	/**
	 * The next length bytes of the body as text.
	 */
	static String text(ByteBuffer body, int length) {
		byte[] bytes = new byte[length];
		body.get(bytes);
		return new String(bytes);
	}

	/**
	 * What a player brings to ranking n: figure 0 in 1-3, registrations in 4-6,
	 * figures 1-6 in 7-12.
	 */
	static int amount(Player player, int n) {
		if (n <= 3) {
			return player.figures[0];
		}
		return n <= 6 ? player.registrations : player.figures[n - 6];
	}

	/**
	 * The rows of ranking n, best first: clubs by their players' sum in 2 and 5, the caller's
	 * club's players in 3 and 6, all players in the others. A player of no club ("") has none.
	 */
	synchronized List<Row> ranking(int n, Player caller) {
		List<Row> rows = new ArrayList<>();
		if (n == 2 || n == 5) {
			Map<String, Integer> sums = new LinkedHashMap<>();
			for (Player player : players.values()) {
				if (!player.club.isEmpty()) {
					sums.merge(player.club, amount(player, n), Integer::sum);
				}
			}
			sums.forEach((club, sum) -> rows.add(new Row("", club, "", sum, 0)));
		} else {
			for (Player player : players.values()) {
				if ((n != 3 && n != 6) || (caller != null && !caller.club.isEmpty() && caller.club.equals(player.club))) {
					rows.add(new Row(player.name, player.club, player.phone, amount(player, n), 10 * player.target));
				}
			}
		}
		rows.sort(Comparator.comparingInt(Row::amount).reversed());
		return rows;
	}

	/**
	 * The caller's rank in ranking n, from 1 (its club's in 2 and 5); 0 when it has none.
	 */
	int rankOf(int n, Player caller) {
		List<Row> rows = ranking(n, caller);
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			if (n == 2 || n == 5 ? row.club().equals(caller.club) : row.phone().equals(caller.phone)) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Writes the top six rows in the layout of ranking n: club rows in 2 and 5, club member rows
	 * in 3 and 6, full rows in the others. Missing rows are zeros and "".
	 */
	static void writeRows(DataOutputStream data, int n, List<Row> rows) throws IOException {
		boolean clubs = n == 2 || n == 5;
		boolean members = n == 3 || n == 6;
		Row[] top = new Row[6];
		for (int i = 0; i < 6; i++) {
			top[i] = i < rows.size() ? rows.get(i) : new Row("", "", "", 0, 0);
			data.writeInt(i < rows.size() ? i + 1 : 0);
		}
		for (Row row : top) {
			data.writeInt(row.amount());
		}
		if (!clubs) {
			for (Row row : top) {
				data.writeByte(row.level());
			}
			for (Row row : top) {
				data.writeInt(row.name().getBytes().length);
			}
		}
		if (!members) {
			for (Row row : top) {
				data.writeInt(row.club().getBytes().length);
			}
		}
		if (!clubs) {
			for (Row row : top) {
				data.writeShort(row.phone().getBytes().length);
			}
			for (Row row : top) {
				data.write(row.name().getBytes());
			}
		}
		if (!members) {
			for (Row row : top) {
				data.write(row.club().getBytes());
			}
		}
		if (!clubs) {
			for (Row row : top) {
				data.write(row.phone().getBytes());
			}
		}
	}
}
