/*
 * Runs rendering through OpenGL ES 2 programs, optionally described by an XML asset with custom
 * shaders, an offscreen output size, a history of past frames and extra image textures. setup must
 * run first, since it builds the default pass-through program whose vertex shader custom passes
 * may reuse. parseShaderElement keeps per-texture pass state in the texture's userData; bind reads
 * it to choose a program, bind history frames and advance the ring, and records it as currentPass
 * for draw. draw points the two vertex attributes at the bound buffer and, for an offscreen pass,
 * first renders into the pass framebuffer, then returns to the default program with the result
 * bound.
 */
package app.render;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Rendering backend for OpenGL ES 2 using a shader pipeline
 * 
 */
class ShaderPass implements GlRenderer.Backend, AssetTextureLoader
{
	/**
	 * State of one custom pass: its program and output-size uniform, the framebuffer, output
	 * texture and quad buffer used when it renders offscreen (zero otherwise), and a ring of frame
	 * textures whose index is the slot that receives the next frame.
	 */
	private class PassFramebuffer {
		int outputSizeLocation;
		int program;
		
		int vertexBuffer, framebuffer, texture;
		int outputWidth, outputHeight;
		
		int[] historyTextures;
		int historyIndex;
	}
	
	/**
	 * Binds aPosition to attribute 0 and aTexCoord to attribute 1 before linking, so every program
	 * agrees with the arrays setup enables and the pointers draw sets. Returns 0 after logging and
	 * deleting the program if linking fails; the shaders are left to the caller.
	 */
	private static int linkProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glBindAttribLocation(program, 0, "aPosition");
            GLES20.glBindAttribLocation(program, 1, "aTexCoord");
            
            GLES20.glLinkProgram(program);
            
            int[] linkStatus = new int[1];
            
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e("myboy", "Could not link program:\n" + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        
        return program;
    }
    
    /**
     * Returns the shader name, or 0 when creation or compilation fails, in which case the log is
     * written and the shader deleted.
     */
    private static int compileShader(int shaderType, String shaderSource) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderSource);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e("myboy", "Could not compile shader:\n" + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        
        return shader;
    }	
	
    /**
     * Decodes the image unscaled as ARGB_8888 and uploads it to a new texture bound on unit index,
     * with the given filter and edge clamping. Returns false only when decoding fails; on success
     * the given unit is left active.
     */
    private boolean loadTexture(InputStream inputStream, int index, int filter) {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	int[] textureData = new int[1];
    	Bitmap bitmap;
    	
    	options.inScaled = false;
    	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	
    	bitmap = BitmapFactory.decodeStream(inputStream, null, options);
    	
    	if(bitmap == null) {
    		return false;
    	} else {
    		GLES20.glGenTextures(1, textureData, 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureData[0]);
			
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MIN_FILTER, filter);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MAG_FILTER, filter);

			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
					GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
					GLES20.GL_CLAMP_TO_EDGE);
			
			return true;
    	}
    }
    
	/**
	 * Default program and its shaders, built by setup; custom passes fall back to this vertex
	 * shader, and draw switches back to this program after an offscreen pass.
	 */
	private int vertexShader, fragmentShader, program;
	private PassFramebuffer currentPass;
	
	@Override
	public void setup() {
		vertexShader = compileShader(GLES20.GL_VERTEX_SHADER,
				"attribute vec2 aPosition;\n" +
				"attribute vec2 aTexCoord;\n" +
				"varying vec2 vTexCoord;\n" +
				"void main() {\n" +
					"gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
					"vTexCoord = aTexCoord;\n" +
				"}\n");
		
		fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER,
				"precision mediump float;\n" +
				"uniform sampler2D rubyTexture;\n" +
				"varying vec2 vTexCoord;\n" +
				"void main() {\n" +
					"gl_FragColor = texture2D(rubyTexture, vTexCoord);\n" +
				"}\n");
		
		program = linkProgram(vertexShader, fragmentShader);
		
		// Enabled once here; nothing in this class disables them, and every program uses these two
		// slots.
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glEnableVertexAttribArray(1);
	}
	
	@Override
	public void bind(GlRenderer.GlTexture texture) {
		// A texture without a pass uses the default program, and currentPass becomes null so draw
		// skips the offscreen steps.
		PassFramebuffer pass = (PassFramebuffer) texture.userData;
		
		currentPass = pass;
		
		if(pass == null) {
			GLES20.glUseProgram(program);
		} else {
			GLES20.glUseProgram(pass.program);
			
			if(pass.historyTextures != null) {
				int i = pass.historyIndex;
				int unit = GLES20.GL_TEXTURE0;
				
				// The target texture now names the ring slot at historyIndex, so the new frame
				// lands there while the older slots are bound to units 1 upward.
				texture.glName = pass.historyTextures[i];
				
				// Bind the older frames to successive units, walking backwards from the current one
				while(true) {
					// Example with history 2 (three slots) and historyIndex 0: slot 2 goes to unit
					// 1, slot 1 to unit 2, and the loop stops on returning to slot 0. Unit 1 thus
					// holds the most recent older frame, matching the historyTexture indices 1..n
					// set in parseShaderElement.
					if(--i < 0) {
						i = pass.historyTextures.length - 1;
					}
					
					if(i == pass.historyIndex) {
						break;
					}
					
					unit++;
					GLES20.glActiveTexture(unit);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pass.historyTextures[i]);
				}
				
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				
				// Advance the ring so the next bind writes into the following slot, wrapping after
				// the last.
				if(++pass.historyIndex >= pass.historyTextures.length) {
					pass.historyIndex = 0;
				}
			}
		}
	}

	/**
	 * Reused by each offscreen draw to hold the current viewport for restoring afterwards.
	 */
	private static int[] savedViewport = new int[4];
	
	@Override
	public void draw(GlRenderer.GlVertexBuffer vertexBuffer) {
		// Attribute 1 is the texture coordinate, 8 bytes into each 16-byte vertex of two position
		// and two coordinate floats.
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 8);
		
		if(currentPass != null) {
			if(currentPass.outputSizeLocation != -1) {
				// An offscreen pass outputs at its framebuffer's size.
				GLES20.glUniform2f(currentPass.outputSizeLocation,
						currentPass.framebuffer != 0 ? currentPass.outputWidth : vertexBuffer.width,
						currentPass.framebuffer != 0 ? currentPass.outputHeight : vertexBuffer.height);
			}
			
			if(currentPass.framebuffer != 0) {
				// Renders the pass's own full-screen quad into its framebuffer at the output size,
				// then restores the default framebuffer and the saved viewport.
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
				
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentPass.framebuffer);
				GLES20.glViewport(0, 0, currentPass.outputWidth, currentPass.outputHeight);
				
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, currentPass.vertexBuffer);
				GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0);
				
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
				
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				
				GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
				
				// The rest of the frame samples the pass output: switch to the default program,
				// bind the output texture, and rebind the caller's buffer so the position pointer
				// set after this block refers to it.
				GLES20.glUseProgram(program);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, currentPass.texture);
				
				GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 8);
				
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer.glBuffer);
			}
		}
		
		// Set last so that after an offscreen pass it points into the caller's buffer rather than
		// the pass quad.
		GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0);
	}
	
	/**
	 * Parse a size specification in either an absolute number of a percentage
	 * @param sizeStr String representing the size
	 * @param outputSize Size to use in percentage calculations
	 * @return Size value
	 */
	private static int parseSize(String sizeStr, float outputSize) {
		// Examples: "50%" with outputSize 240 gives 120, "256" gives 256, and null, "%" or
		// non-numeric text gives 0, which parseShaderElement treats as no offscreen size.
		if(sizeStr != null) {
			try {
				if(sizeStr.endsWith("%")) {
					int val = Integer.parseInt(sizeStr.substring(0, sizeStr.length() - 1)); 
					
					return (int) (outputSize * (val / 100.0f));
				} else {
					return Integer.parseInt(sizeStr);
				}
			} catch(NumberFormatException e) {
				/* Fall through */
			}
		}
		
		return 0;
	}
	
	/**
	 * Create an OpenGL shader from an XML node
	 * @param target OpenGL texture the shader works with
	 * @param root Shader tree root
	 * @param assetManager Application asset manager for accessing texture files
	 * @return true if the shader was set up, false if there was a problem
	 */
	public boolean parseShaderElement(Renderer.Texture target, Element root, AssetManager assetManager) {
		// Only a shader root with a fragment child is accepted; any other root, a compile failure
		// or a link failure ends in false.
		if("shader".equals(root.getTagName())) {			
			Element fragmentElement = (Element) root.getElementsByTagName("fragment").item(0);
			
			if(fragmentElement == null) {
				return false;
			} else {				
				Element vertexElement = (Element) root.getElementsByTagName("vertex").item(0);
				
				// Without a vertex element the default vertex shader is shared, so the failure
				// paths below delete a vertex shader only when it differs from that default.
				int vertexShader = this.vertexShader;
				
				if(vertexElement != null) {
					vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexElement.getTextContent());
					
					if(vertexShader == 0) {
						return false;
					}
				}
				
				int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentElement.getTextContent());
				
				if(fragmentShader == 0) {
					if(vertexShader != this.vertexShader) {
						GLES20.glDeleteShader(vertexShader);
					}
					
					return false;
				}
				
				int program = linkProgram(vertexShader, fragmentShader);
				
				if(program == 0) {
					if(vertexShader != this.vertexShader) {
						GLES20.glDeleteShader(vertexShader);
					}
					
					GLES20.glDeleteShader(fragmentShader);
				} else {
					GlRenderer.GlTexture texture = (GlRenderer.GlTexture) target;
					
					// A filter attribute of nearest or linear is applied to the target texture at
					// once; anything else keeps the texture's current filter, and the chosen value
					// is reused for history and extra textures.
					int desirFilter = 0;
					
					String filterStr = fragmentElement.getAttribute("filter");
					
					if("nearest".equals(filterStr)) {
						desirFilter = GLES20.GL_NEAREST;
					} else if("linear".equals(filterStr)) {
						desirFilter = GLES20.GL_LINEAR;
					}
					
					if(desirFilter == 0) {
						desirFilter = texture.filter;
					} else {
						GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.glName);
						
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
								GLES20.GL_TEXTURE_MIN_FILTER, desirFilter);
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
								GLES20.GL_TEXTURE_MAG_FILTER, desirFilter);
					}
					
					int textureSizeLocation = GLES20.glGetUniformLocation(program, "rubyTextureSize");
					int inputSizeLocation = GLES20.glGetUniformLocation(program, "rubyInputSize");
					
					// Uniform values persist in the program, so the size uniforms are set once
					// here, which needs the program in use.
					GLES20.glUseProgram(program);
					
					if(textureSizeLocation != -1) {
						GLES20.glUniform2f(textureSizeLocation, texture.textureWidth, texture.textureHeight);
					}
					
					if(inputSizeLocation != -1) {
						GLES20.glUniform2f(inputSizeLocation, texture.imageWidth, texture.imageHeight);
					}
					
					PassFramebuffer pass = new PassFramebuffer();
					
					texture.userData = pass;
					
					pass.program = program;
					
					pass.outputSizeLocation = GLES20.glGetUniformLocation(program, "rubyOutputSize");
					
					// Percentages scale the input image size, e.g. output_width 200% on a 240-wide
					// image gives 480; both sizes must be nonzero for the pass to render
					// offscreen.
					pass.outputWidth = parseSize(fragmentElement.getAttribute("output_width"), texture.imageWidth);
					pass.outputHeight = parseSize(fragmentElement.getAttribute("output_height"), texture.imageHeight);
					
					if(pass.outputWidth != 0 && pass.outputHeight != 0) {
						int[] ids = new int[1];
						
						GLES20.glGenFramebuffers(1, ids, 0);
						pass.framebuffer = ids[0];
						
						GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, pass.framebuffer);
						
						GLES20.glGenTextures(1, ids, 0);
						pass.texture = ids[0];
						
						GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pass.texture);
						GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
								pass.outputWidth, pass.outputHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
						
						GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, pass.texture, 0);
						
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
								GLES20.GL_TEXTURE_MIN_FILTER, texture.filter);
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
								GLES20.GL_TEXTURE_MAG_FILTER, texture.filter);
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
								GLES20.GL_CLAMP_TO_EDGE);
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
								GLES20.GL_CLAMP_TO_EDGE);
						
						// Four vertices of four floats each (64 bytes) forming a strip over the
						// whole clip space, with texture coordinates running 0 to 1 and v equal to
						// 1 at the top.
						FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
						
						vertexBuffer.put(new float[] {
								-1.0f,  1.0f, 0.0f, 1.0f,
								 1.0f,  1.0f, 1.0f, 1.0f,
								-1.0f, -1.0f, 0.0f, 0.0f,
								 1.0f, -1.0f, 1.0f, 0.0f,
						}).position(0);
						
						GLES20.glGenBuffers(1, ids, 0);
						pass.vertexBuffer = ids[0];
						
						GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, pass.vertexBuffer);
						GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 64, vertexBuffer, GLES20.GL_STATIC_DRAW);
					}
					
					int historyCount;
					try {
						// A missing or non-numeric history attribute means no history.
						historyCount = Integer.parseInt(fragmentElement.getAttribute("history"));
					} catch(NumberFormatException e) {
						historyCount = 0;
					}
					
					if(historyCount > 0) {
						int historyTextureLoc = GLES20.glGetUniformLocation(pass.program, "historyTexture");
						
						if(historyTextureLoc != -1) {
							// History frame k is sampled from texture unit k, for k from 1 to
							// historyCount; unit 0 stays for the current frame.
							int[] indices = new int[historyCount];
							
							int i;
							for(i = 0; i < indices.length; i++) {
								indices[i] = i + 1;
							}
							
							GLES20.glUniform1iv(historyTextureLoc, indices.length, indices, 0);
							
							// Slot 0 is the target texture itself and the other historyCount slots
							// are new textures, so the ring holds the current frame plus the older
							// ones.
							pass.historyTextures = new int[historyCount + 1];
							
							pass.historyTextures[0] = texture.glName;
							
							GLES20.glGenTextures(historyCount, pass.historyTextures, 1);
							
							int bufSize = texture.textureWidth;
							
							/* Only allocate a pixel buffer when the texture size differs from the image size */
							if(texture.textureWidth != texture.imageWidth || texture.textureHeight != texture.imageHeight) {
								// One short per pixel, since RGB 5_6_5 packs a pixel into 16 bits;
								// e.g. 256×256 needs 65,536 zero-filled shorts.
								bufSize *= texture.textureHeight;
								
								ShortBuffer dummyBuffer = ShortBuffer.wrap(new short[bufSize]);
								
								for(i = 1; i < pass.historyTextures.length; i++) {
									GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pass.historyTextures[i]);
									GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB,
											texture.textureWidth, texture.textureHeight, 0,
											GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, dummyBuffer);
									
									GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
											GLES20.GL_TEXTURE_MIN_FILTER, desirFilter);
									GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
											GLES20.GL_TEXTURE_MAG_FILTER, desirFilter);
									
									GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
											GLES20.GL_REPEAT);
									GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
											GLES20.GL_REPEAT);									
								}
							} else {
								for(i = 1; i < pass.historyTextures.length; i++) {
									GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pass.historyTextures[i]);
									GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB,
											texture.textureWidth, texture.textureHeight, 0,
											GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
									
									GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
											GLES20.GL_TEXTURE_MIN_FILTER, desirFilter);
									GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
											GLES20.GL_TEXTURE_MAG_FILTER, desirFilter);
									
									GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
											GLES20.GL_REPEAT);
									GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
											GLES20.GL_REPEAT);									
								}
							}
						}
					}
										
					int count = 0;
					
					while(true) {
						// Extra images come from attributes texture0, texture1 and so on, each
						// loaded into the unit after the history units, e.g. texture0 to unit 3
						// when history is 2; the loop ends on a null name or when an asset cannot
						// be opened.
						String textureName = fragmentElement.getAttribute("texture" + count);
						
						if(textureName == null) {
							break;
						} else {
							try {
								InputStream inputStream = assetManager.open(textureName);
								
								loadTexture(inputStream,
										1 + historyCount + count,
										desirFilter);
								
								inputStream.close();
								
								count++;
							} catch(IOException e) {
								e.printStackTrace();
								break;
							}
						}
					}
					
					if(count > 0) {
						int textureArrayLoc = GLES20.glGetUniformLocation(pass.program, "textures");
						
						if(textureArrayLoc != -1) {
							int[] indices = new int[count];
							
							int i;
							for(i = 0; i < indices.length; i++) {
								// Indices match the units used by loadTexture above, so
								// textures[k] samples the image named by attribute texturek.
								indices[i] = i + historyCount + 1;
							}
							
							GLES20.glUniform1iv(textureArrayLoc, indices.length, indices, 0);
						}
						
						// loadTexture leaves the last unit active, so unit 0 is reselected before
						// later binds.
						GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
					}
					
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public boolean loadFromAssets(Renderer.Texture texture, String name, AssetManager assets) {
		try {
			// The stream is closed in finally, and any open, parser or shader-setup exception is
			// logged and reported as false.
			InputStream inputStream = assets.open(name);
			
			try {
				DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
				
				DocumentBuilder builder = fact.newDocumentBuilder();
				
				Document doc = builder.parse(inputStream);
				
				return parseShaderElement(texture, doc.getDocumentElement(), assets);
			} finally {
				inputStream.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
