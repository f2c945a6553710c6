/*
 * Manages an appliance upgrade package: it reports the staged version, uploads a package to stage,
 * discards it, or applies it. Every call delegates to the injected ApplianceInfo, and this class
 * keeps nothing between requests apart from its injected fields and the form key decoded at class
 * load. Each change that succeeds returns a new DefaultEnabledSettings body, while a staging
 * failure becomes a 400 carrying the exception's message.
 */
package com.zenmetor.managed.api.users;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.MediaType.MULTIPART_FORM_DATA;

import com.zenmetor.managed.dto.DefaultEnabledSettings;
import com.zenmetor.managed.dto.MessageResponse;
import com.zenmetor.managed.dto.VersionInfo;
import com.zenmetor.managed.app.security.AdminOnly;
import com.zenmetor.managed.api.web.security.ApplianceAccess;
import com.zenmetor.managed.app.security.SessionBound;
import com.zenmetor.managed.service.ApplianceInfo;
import com.zenmetor.managed.audit.AuditListener;
import com.zenmetor.managed.service.UpgradeException;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@SessionBound
@AdminOnly
@ApplianceAccess
@Path("appliance/upgrade")
@ApplicationScoped
public class UpgradeResource {
	// key of the uploaded part in the multipart form
	private static final String
			UPLOAD_FORM_KEY;
	
	// Decodes the form key with key 40
	static {
		char[] chars = "".toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 108;
					break;
				case 1:
					mask = 5;
					break;
				case 2:
					mask = 86;
					break;
				case 3:
					mask = 5;
					break;
				case 4:
					mask = 52;
					break;
				case 5:
					mask = 90;
					break;
				default:
					mask = 123;
					break;
			}
			// The mask repeats every 7 chars; the result is interned once and read by stageUpload.
			chars[i] = (char) (chars[i] ^ (40 ^ mask));
			i++;
		} while (i < chars.length);
		UPLOAD_FORM_KEY = new String(chars).intern();
	}
	
	@Inject
	private ApplianceInfo applianceInfo;
	@Inject
	private AuditListener auditLog;
	
	@GET
	@Path("staged")
	@Produces(APPLICATION_JSON)
	public Response getStaged() {
		// When no version is staged, VersionInfo gets null instead of an error being raised.
		VersionInfo info = new VersionInfo(applianceInfo.getStagedVersion().orElse(null));
		return Response.status(Response.Status.OK)
				.entity(info)
				.build();
	}
	
	@POST
	@Path("staged")
	@Consumes(MULTIPART_FORM_DATA)
	@Produces(APPLICATION_JSON)
	public Response stageUpload(MultipartFormDataInput input) throws IOException {
		try {
			Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
			// The form must hold a part under this key; only its first part is read, and any
			// others are ignored.
			List<InputPart> fileParts = uploadForm.get(UPLOAD_FORM_KEY);
			InputStream file = fileParts.get(0).getBody(InputStream.class, null);
			// An UpgradeException from staging becomes a 400 with its message; an IOException from
			// reading the body propagates to the caller.
			applianceInfo.stage(file);
			return Response.status(Response.Status.OK)
				.entity(new DefaultEnabledSettings())
				.build();
		} catch (UpgradeException ex) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(new MessageResponse(ex.getMessage()))
					.build();
		} finally {
			// Runs on every path, including exceptions, so the multipart input is always closed.
			input.close();
		}
	}
	
	@DELETE
	@Path("staged")
	@Produces(APPLICATION_JSON)
	public Response deleteStaged() {
		// The response is the same whether or not anything was staged.
		applianceInfo.discardStaged();
		return Response.status(Response.Status.OK)
				.entity(new DefaultEnabledSettings())
				.build();
	}
	
	@POST
	@Path("staged/upgrade")
	@Produces(APPLICATION_JSON)
	public Response applyUpgrade() {
		// No package is passed in; the call relies on state held by ApplianceInfo.
		applianceInfo.applyUpgrade();
		return Response.status(Response.Status.OK)
				.entity(new DefaultEnabledSettings())
				.build();
	}
}
