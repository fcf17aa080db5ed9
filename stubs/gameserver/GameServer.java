// Stand-in for the game server that hosts this module, and for its game clients: not the real host.
// Each line of standard input is one client: <ip> <account> <hwid: 32 hex digits> <flags: hex> <version> <patch> <count> <token>
package gameserver;

import com.brideza.BrideZa;
import com.brideza.Config;
import com.brideza.crypt.LamePacket;
import com.brideza.utils.CRC32;
import com.brideza.utils.Rnd;
import com.brideza.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class GameServer
{
	public static class Client
	{
		private final String address;
		
		public Client(String address)
		{
			this.address = address;
		}
		
		public String getRemoteAddress()
		{
			return address;
		}
	}
	
	// The game client's 256-byte packet, encrypted with Config's client key and IV.
	public static byte[] packet(int token, byte[] hwid, String account, int flags, int version, int patch, int count)
	{
		byte[] data = new byte[256];
		Utils.intToBytes(data, 1, token);
		LamePacket.writeB(data, 5, hwid, 16);
		byte[] name = (account + "\0").getBytes(StandardCharsets.UTF_16LE);
		int offset = LamePacket.writeB(data, 21, name, name.length);
		Utils.shortToBytes(data, offset, flags);
		Utils.shortToBytes(data, offset + 2, version);
		data[offset + 4] = (byte) patch;
		data[offset + 5] = (byte) count;
		offset += 22;
		Utils.intToBytes(data, offset, CRC32.done(CRC32.update(-1, data, 0, offset)));
		data[255] = LamePacket.ck(data, 0, 255);
		BrideZa.crypt(data, 0, 256, Config.BRIDEZA_CLIENT_CRYPT_KEY, Config.BRIDEZA_CLIENT_CRYPT_IV);
		return data;
	}
	
	// The 4 check bytes that checkData reads.
	public static byte[] check(byte[] data, int version, int patch)
	{
		byte[] check = { LamePacket.ck(data, 0, 256), (byte) (patch ^ data[0]), 0, 0 };
		Utils.shortToBytes(check, 2, version ^ Utils.bytesToShort(check, 0));
		return check;
	}
	
	public static void main(String[] args) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		BrideZa brideza = BrideZa.getInstance();
		String line;
		while((line = in.readLine()) != null)
		{
			String[] f = line.trim().split("\\s+");
			byte[] data;
			byte[] check;
			try
			{
				int version = Integer.parseInt(f[4]);
				int patch = Integer.parseInt(f[5]);
				data = packet(Integer.parseInt(f[7]), HexFormat.of().parseHex(f[2]), f[1], Integer.parseInt(f[3], 16), version, patch, Integer.parseInt(f[6]));
				check = check(data, version, patch);
			}
			catch(RuntimeException e)
			{
				System.out.println("Malformed line skipped: " + line);
				continue;
			}
			Client client = new Client("/" + f[0] + ":2106");
			String out = "checkData " + brideza.checkData(data, check);
			boolean accepted = brideza.checkClient(client, data, check);
			out += ", " + (accepted ? "accepted" : "rejected") + ", session " + brideza.getCurrentSession();
			if(accepted)
			{
				byte[] key = new byte[64];
				Rnd.nextBytes(key);
				byte[] answer = new byte[1025];
				brideza.assembleAnswer(client, key, answer);
				out += ", answer " + Utils.asHex(answer);
			}
			System.out.println(out);
		}
	}
}
